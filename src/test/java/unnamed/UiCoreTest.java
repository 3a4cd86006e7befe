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
        DeviceFactory.setDevice((Device) stub(Device.class));
    }

    /** Records every event it is sent, as (target, source) pairs. */
    static class Recorder extends Widget {
        final Vector events = new Vector();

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
        timer.startTimerWithDelay(1000, 10, 5000);
        for (int i = 0; i < 9; i++) {
            DelayedTimer.tickAll(100);
        }
        assertEquals(0, owner.events.size());
        assertTrue(DelayedTimer.tickAll(100));
        assertEquals(1, owner.events.size());
        assertSame(timer, ((Object[]) owner.events.elementAt(0))[0]);
        assertSame(timer, ((Object[]) owner.events.elementAt(0))[1]);
        assertEquals(9, timer.getRemaining());
        for (int i = 0; i < 39; i++) {
            DelayedTimer.tickAll(100);
        }
        assertFalse(timer.warned);
        DelayedTimer.tickAll(100);
        assertTrue(timer.warned);
        for (int i = 0; i < 50; i++) {
            DelayedTimer.tickAll(100);
        }
        assertEquals(10, owner.events.size());
        assertEquals(0, timer.getRemaining());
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
        stopped.detach();
        DelayedTimer.tickAll(500);
        assertEquals(1, owner.events.size());

        Widget target = new Widget();
        DelayedTimer effect = new DelayedTimer();
        effect.setOwner(owner);
        effect.startTimer(500, 1);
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
        assertTrue(list.handleKey(0, 8));
        assertSame(list.getItems()[1], ((Object[]) owner.events.elementAt(0))[0]);
        assertSame(list, ((Object[]) owner.events.elementAt(0))[1]);

        list.setItems(2, list.getItems());
        list.setChecked(new boolean[] {true, false});
        list.selectIndex(1);
        list.handleKey(0, 8);
        assertTrue(list.isChecked(0));
        assertTrue(list.isChecked(1));
        list.handleKey(0, 8);
        assertFalse(list.isChecked(1));
        assertEquals(3, owner.events.size());
    }
}
