/*
 * Runs the UI widgets against a proxy device set once before all tests. A Recorder owner stores
 * every dispatched event so the tests can count and inspect them. DelayedTimer is driven only
 * through its static tickAll with explicit millisecond steps, so the timer tests do not depend on
 * wall time. The list, grid, child-focus and text tests use fixed sizes and key codes, and check
 * indexes and scroll positions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class UiCoreTest {

    // A do-nothing device, enough for the fonts and the canvas the widgets reach.
    private static Object stub(final Class type) {
        // Each call on the proxy returns a nested stub when the method returns an interface. It
        // returns 12 for int, false for boolean, 0 for long and null for any other return type.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method == null) {
                    return null;
                }
                Class result = method.getReturnType();
                if (result.isInterface()) {
                    return stub(result);
                }
                if (result == int.class) {
                    return new Integer(12);
                }
                if (result == boolean.class) {
                    return Boolean.FALSE;
                }
                if (result == long.class) {
                    return new Long(0L);
                }
                return null;
            }
        });
    }

    @BeforeClass
    public static void device() {
        // This runs once before any test, so every font and canvas lookup made by a widget reaches
        // the stub.
        DeviceFactory.setDevice((Device) stub(Device.class));
    }

    /** Records every event it is sent, as (target, source) pairs. */
    static class Recorder extends Widget {
        final Vector events = new Vector();

        /**
         * Returning true reports each event as handled, and the recorded pair lets the tests check
         * which object was the target and which was the source.
         */
        public boolean dispatchEvent(Object target, Widget source) {
            events.addElement(new Object[] {target, source});
            return true;
        }
    }

    @Test
    public void timerTicksOncePerIntervalWarnsAtItsMarkAndStopsAtZero() {
        Recorder owner = new Recorder();
        DelayedTimer timer = new DelayedTimer();
        timer.setOwner(owner);
        // An interval of 1000 ms over 10 repeats, with a warning mark at 5000 ms. Nine 100 ms
        // ticks add up to 900 ms, so nothing fires until the tenth tick.
        timer.startTimerWithDelay(1000, 10, 5000);
        for (int i = 0; i < 9; i++) {
            DelayedTimer.tickAll(100);
        }
        assertEquals(0, owner.events.size());
        assertTrue(DelayedTimer.tickAll(100));
        assertEquals(1, owner.events.size());
        assertSame(timer, ((Object[]) owner.events.elementAt(0))[0]);
        assertSame(timer, ((Object[]) owner.events.elementAt(0))[1]);
        // The remaining count drops by one each time the timer fires, so it goes from 10 to 9
        // here.
        assertEquals(9, timer.getRemaining());
        for (int i = 0; i < 39; i++) {
            DelayedTimer.tickAll(100);
        }
        // After 10 + 39 ticks, 4900 ms have passed, so the 5000 ms mark is not reached yet. The
        // next tick reaches it.
        assertFalse(timer.warned);
        DelayedTimer.tickAll(100);
        assertTrue(timer.warned);
        for (int i = 0; i < 50; i++) {
            DelayedTimer.tickAll(100);
        }
        // The last 50 ticks bring the total to 10000 ms, which makes all ten firings.
        assertEquals(10, owner.events.size());
        assertEquals(0, timer.getRemaining());
        // Once its count is spent the timer fires no more, and tickAll reports false.
        assertFalse(DelayedTimer.tickAll(1000));
        assertEquals(10, owner.events.size());
    }

    @Test
    public void detachedTimerNoLongerFiresAndTargetLosesTheTimerAfterItsLastTick() {
        Recorder owner = new Recorder();
        DelayedTimer stopped = new DelayedTimer();
        stopped.setOwner(owner);
        stopped.startTimer(100, 3);
        DelayedTimer.tickAll(100);
        // Detaching after the first of three firings stops the other two, even over a 500 ms tick.
        stopped.detach();
        DelayedTimer.tickAll(500);
        assertEquals(1, owner.events.size());

        Widget target = new Widget();
        DelayedTimer effect = new DelayedTimer();
        effect.setOwner(owner);
        effect.startTimer(500, 1);
        // Setting a target adds the timer to it as a child. The child is removed after the timer's
        // only firing.
        effect.setTarget(target);
        assertEquals(1, target.getChildCount());
        DelayedTimer.tickAll(500);
        assertEquals(2, owner.events.size());
        assertEquals(0, target.getChildCount());
    }

    private static ItemList2 listOf(int count) {
        ItemList2 list = new ItemList2();
        list.setSize(100, 200);
        Widget[] items = new Widget[count];
        for (int i = 0; i < count; i++) {
            items[i] = new Widget();
            items[i].setSize(80, 20);
        }
        list.setItems(0, items);
        return list;
    }

    @Test
    public void listSkipsDisabledItemsAndWrapsOnlyWhenAsked() {
        ItemList2 list = listOf(3);
        list.getItems()[1].enabled = false;
        list.selectIndex(0);
        // Key 6 moves down and skips the disabled item 1, landing on 2. Without wrapping it then
        // returns false and keeps the selection. With wrapping set, key 6 from 2 goes to 0, and
        // key 1 from 0 goes back to 2.
        assertTrue(list.handleKey(0, 6));
        assertEquals(2, list.getSelectedIndex());
        assertFalse(list.handleKey(0, 6));
        assertEquals(2, list.getSelectedIndex());
        list.wrapsSelection = true;
        assertTrue(list.handleKey(0, 6));
        assertEquals(0, list.getSelectedIndex());
        assertTrue(list.handleKey(0, 1));
        assertEquals(2, list.getSelectedIndex());
    }

    @Test
    public void fireSendsTheSelectedItemAndTogglesItsBoxInCheckMode() {
        Recorder owner = new Recorder();
        ItemList2 list = listOf(2);
        list.setOwner(owner);
        list.selectIndex(1);
        // Key 8 fires, and the selected item is sent as the target with the list as the source.
        assertTrue(list.handleKey(0, 8));
        assertSame(list.getItems()[1], ((Object[]) owner.events.elementAt(0))[0]);
        assertSame(list, ((Object[]) owner.events.elementAt(0))[1]);

        list.setItems(2, list.getItems());
        list.setChecked(new boolean[] {true, false});
        list.selectIndex(1);
        // In check mode each fire flips the selected item's box and still sends an event. The
        // normal fire plus these two make the 3 events counted below.
        list.handleKey(0, 8);
        assertTrue(list.isChecked(0));
        assertTrue(list.isChecked(1));
        list.handleKey(0, 8);
        assertFalse(list.isChecked(1));
        assertEquals(3, owner.events.size());
    }
    /** A grid of 20 x 20 cells, one row of the given width for each entry. */
    private static CardGrid grid(int[] widths) {
        CardGrid grid = new CardGrid();
        Widget[][] cells = new Widget[widths.length][];
        for (int row = 0; row < widths.length; row++) {
            cells[row] = new Widget[widths[row]];
            for (int col = 0; col < widths[row]; col++) {
                cells[row][col] = new Widget();
                cells[row][col].setSize(20, 20);
            }
        }
        grid.setCells(cells);
        return grid;
    }

    @Test
    public void gridMovesAlongAShortLastRowWrapsToItsFirstCellAndIgnoresKeysWhileEmpty() {
        // Cells 0 to 2 make the first row, 3 and 4 the second.
        CardGrid grid = grid(new int[] {3, 2});
        grid.selectCell(0, 1);
        // From cell 1, key 5 lands on cell 4 below it. Pressed again on the short last row, it
        // goes to cell 0. Key 2 from cell 0 goes to cell 4, the last cell.
        assertTrue(grid.handleKey(0, 5));
        assertEquals(4, grid.getFocusIndex());
        assertTrue(grid.handleKey(0, 5));
        assertEquals(0, grid.getFocusIndex());
        assertTrue(grid.handleKey(0, 2));
        assertEquals(4, grid.getFocusIndex());

        // With no cells the keys go to the panel, which has nothing to scroll.
        CardGrid empty = new CardGrid();
        empty.setSize(100, 100);
        int[] arrows = {1, 2, 5, 6};
        for (int i = 0; i < arrows.length; i++) {
            // With no cells every arrow key returns false, as nothing moves and nothing scrolls.
            assertFalse(empty.handleKey(0, arrows[i]));
        }
    }

    @Test
    public void removingAnEarlierChildKeepsFocusOnTheFocusedOneAlone() {
        Widget parent = new Widget();
        Widget[] children = new Widget[4];
        for (int i = 0; i < children.length; i++) {
            children[i] = new Widget();
            parent.addChild(children[i]);
        }
        parent.setFocusIndex(2);
        // Removing child 0 shifts the later children down one index. Focus stays on children[2],
        // and children[3], which now sits at the old focus index, does not take it.
        parent.removeChild(children[0]);
        assertSame(children[2], parent.getFocusedChild());
        assertFalse(children[3].isFocused());
    }

    @Test
    public void repeatingTextStepsDownAgainAfterReturningToTheTop() throws Exception {
        TextEditor editor = new TextEditor();
        editor.setMargins(0, 0);
        // Text repeats with a 300 ms tick, so each 350 ms sleep below spans one tick.
        editor.setRepeat(true, 300);
        editor.getTextView().setFixedLineHeight(10);
        editor.setSize(40, 10);
        // Four characters in a 40-wide view with 10-high lines wrap into two lines, and the
        // 10-high view shows only one of them.
        editor.setTextLayout("aaaa", true);
        assertEquals(2, editor.getTextView().getLines().length);
        // Two lines in a one-line view. Each tick steps down a line or, with none left, goes back
        // to the top, where the view stays until the next tick starts the steps again.
        editor.layout();
        int[] positions = {10, 0, 10, 0};
        for (int i = 0; i < positions.length; i++) {
            Thread.sleep(350);
            editor.layout();
            editor.layout();
            assertEquals(positions[i], editor.getScrollPos());
        }
    }
}
