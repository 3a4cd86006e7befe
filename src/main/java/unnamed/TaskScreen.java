/*
 * Shows a player's tasks (mode 0) or an achievement badge grid (mode 1) as an overlay on a host
 * widget. Task and achievement definitions come from the 510 reply parsed in parseServerResponse
 * and are cached by saveAchievementData and loadAchievementData. Both are split by taskType into
 * taskItems and achievementItems. Progress arrives as 7304 or 7303 replies, which readTaskList and
 * readAchievements store in static arrays; loadTaskData can also read progress from a cached
 * record. The reply readers set pendingRefresh, and the next layout rebuilds the page, but only
 * once dataLoaded is true. All of this data is static, so a new screen starts from whatever an
 * earlier one loaded, and mode must be set before the constructor runs.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The constructor puts backButton in the second button slot. Every close path goes through
 * dispatchEvent with that button as source, which removes this screen from host.
 */
public class TaskScreen extends CommandBar {

    /**
     * Definitions cache written by saveAchievementData: record 0 holds the account uin and the
     * definition version, then there is one record per TaskInfo.
     */
    private static String taskDetailKey = "QQRMS_TaskDetail";
    /**
     * Progress cache read by loadTaskData: record 0 holds uin, version, task count and achievement
     * count, followed by the task records and then the achievement records.
     */
    private static String taskProgressKey = "QQRMS_TaskProgress";
    /**
     * saveCheckDate writes one record under this key: the uin followed by the getTodayDate value.
     */
    public static String lastCheckDateKey = "QQRMS_LastCheckTaskDate";
    /**
     * Read by the constructor, layout, dispatchEvent and refreshView. Any value other than 0 or 1
     * builds no page and sends no request.
     */
    public static int mode = 0;
    /**
     * Its label follows loadingPanel through updateCancelLabel. dispatchEvent compares the event
     * source against this instance to detect a back press.
     */
    private RichTextItem backButton = new RichTextItem();
    /**
     * Rebuilt on every showAchievementGrid call and added to the grid. Other classes in the
     * package reach it through getSelectionBadge.
     */
    private AnimatedSprite selectionBadge;
    /**
     * Per-player task progress, matched to taskItems by taskId in showTaskList. Written by
     * readTaskList and loadTaskData; a record that fails to parse in loadTaskData leaves a null
     * slot.
     */
    private static PlayerRecord[] tasks = null;
    /**
     * Achievement progress for mode 1. It is filled by loadTaskData or by readAchievements.
     */
    private static PacketState[] achievements = null;
    /**
     * Read from record 0 of the definitions cache and passed to postUserTask. It is reset to 0
     * when the cached uin is not the current account.
     */
    private static int definitionVersion = 0;
    /**
     * Read from record 0 of the progress cache, and reset to 0 when the cached uin does not match.
     */
    private static int progressVersion = 0;
    /**
     * 上次检查任务的日期
     */
    public static int checkDate = 0;
    public static int[] unusedIds = null;
    /**
     * readAchievementIds appends one Integer per reply that matches the current uin. Duplicates
     * are kept.
     */
    public static Vector achievementIds = new Vector();
    /**
     * Set, together with lastTaskId, when showTaskList lists a task with id 20, 21 or 22. After
     * that, such tasks are listed only if their id is not above lastTaskId. Neither field is reset
     * between calls, so a rebuild starts from the values the previous build left.
     */
    public boolean hasTerminalTask = false;
    public int lastTaskId = -1;
    /**
     * dispatchEvent calls removeOverlay on this field, so setHost must run before the back button
     * can close the screen.
     */
    private Widget host;
    /**
     * Set by parseServerResponse for any non-null event, even one with a failing result. While it
     * is false, the constructor posts a new request and layout does not rebuild.
     */
    private static boolean dataLoaded = false;
    /**
     * Set by readAchievements and readTaskList and cleared in layout after the page is rebuilt. While
     * it stays set, later layouts try again.
     */
    private static boolean pendingRefresh = false;
    /**
     * Non-null while a request is outstanding. It sets the back label, makes the first back press
     * in mode 1 only dismiss the panel, and makes showTip do nothing.
     */
    Widget loadingPanel;
    /**
     * The achievement grid inside pageContainer. showAchievementGrid removes the previous one
     * before building the next, so grids never stack.
     */
    private CardGrid achievementList = null;
    private TextEditor tipText = null;
    /**
     * One array per row of gridCols cells; cells past the last achievement in the final row are
     * null.
     */
    private Widget[][] achievementGrid;
    private int gridCols = 1;
    private int gridRows = 1;
    /**
     * Definitions whose taskType is not 1, in their original order. achievementItems holds those
     * whose taskType is 1.
     */
    public static TaskInfo[] taskItems;
    public static TaskInfo[] achievementItems;
    /**
     * Created only by buildHeader, so it stays null in mode 0 and showAchievementGrid returns
     * there at once.
     */
    FramePanel pageContainer = null;
    AnimatedSprite titleBadge = null;

    /**
     * Reads the cached definitions and posts a 510 request when nothing has been loaded yet. Mode
     * 0 then stores today's date, shows a loading panel and requests tasks; mode 1 builds the
     * achievement page and requests progress.
     */
    public TaskScreen() {
        if (taskItems == null || !dataLoaded) {
            TaskScreen.refreshAchievementData();
        }
        setButtons(null, backButton);
        setSeparatorColors(null);
        switch (mode) {
            case 0:
                saveCheckDate();
                showLoadingTasks();
                break;
            case 1:
                showAchievementPanel();
                break;
        }
    }

    /**
     * The label reads "取消" while a loading panel is up and "返回" otherwise, matching the two
     * outcomes of a back press in dispatchEvent.
     */
    private void updateCancelLabel() {
        if (this.loadingPanel != null) {
            this.backButton.setText("取消");
            return;
        }
        this.backButton.setText("返回");
    }

    /**
     * Rebuilds the page only after a reply set pendingRefresh and definitions are loaded. Mode 0
     * rebuilds at once. Mode 1 also waits for EventDispatcher.destroyed; until then pendingRefresh
     * stays set and each later layout checks again.
     */
    public void layout() {
        super.layout();
        if (pendingRefresh && dataLoaded) {
            if (mode == 0) {
                showTaskList();
                pendingRefresh = false;
                return;
            } else if (mode == 1 && EventDispatcher.destroyed) {
                if (loadingPanel != null) {
                    removeChild(loadingPanel);
                    loadingPanel = null;
                }
                showResult();
                pendingRefresh = false;
                return;
            }
        }
    }

    /**
     * Detaches from the previous host before attaching to the new one, so the screen is never an
     * overlay of two hosts. Null detaches only.
     */
    public void setHost(Widget host) {
        if (this.host != null) {
            this.host.removeOverlay(this);
        }
        this.host = host;
        if (this.host != null) {
            this.host.addOverlay(this);
        }
    }

    /**
     * A back press closes the screen in mode 0, or when no loading panel is up. In mode 1 with a
     * loading panel, the first press only drops the panel and relabels the button, so a second
     * press closes. Events from the dispatcher singleton only relabel, and anything else goes to
     * the superclass, whose result is returned.
     */
    public boolean dispatchEvent(Object eventSource, Widget source) {
        if (eventSource == this.backButton) {
            if (this.loadingPanel == null || mode != 1) {
                this.host.removeOverlay(this);
            } else {
                removeChild(this.loadingPanel);
                this.loadingPanel = null;
                updateCancelLabel();
            }
            return true;
        } else if (eventSource == EventDispatcher.getInstance()) {
            updateCancelLabel();
            return true;
        } else if (!super.dispatchEvent(eventSource, source)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads every record stored under the path with "V1_0" appended and joins them behind one
     * leading zero byte, then decodes the image from offset 1. For example, records of 3 and 5
     * bytes give a 9-byte buffer, and bytes 1 to 8 are decoded. It returns null when no records
     * exist or when decoding throws.
     */
    private Image loadVersionedImage(String versionedPath) {
        byte[][] versionData = ResourceLoader.loadRecords(new StringBuffer()
                .append(versionedPath).append("V1_0").toString());
        if (versionData == null) {
            return null;
        }
        byte[] imageBytes = new byte[]{0x00};
        for (int i = 0; i < versionData.length; i++) {
            byte[] newImageBytes = new byte[imageBytes.length
                    + versionData[i].length];
            System.arraycopy(imageBytes, 0, newImageBytes, 0, imageBytes.length);
            System.arraycopy(versionData[i], 0, newImageBytes,
                    imageBytes.length, versionData[i].length);
            imageBytes = newImageBytes;
        }
        Image loadedImage = null;
        try {
            loadedImage = Image.createImage(imageBytes, 1,
                    imageBytes.length - 1);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loadedImage;
    }

    /**
     * The panel is centred horizontally with its bottom edge barHeightFull above the screen
     * bottom. The cached progress is loaded before the 7304 request goes out. If the reply carries
     * no tasks for this uin, tasks keep the cached values, which showTaskList then shows.
     */
    private void showLoadingTasks() {
        this.loadingPanel = createLoadingPanel("正在获取任务信息，请稍候...");
        this.loadingPanel.setSize(this.loadingPanel.getWidth(),
                this.loadingPanel.getHeight());
        this.loadingPanel.setPosition((this.width - this.loadingPanel.getWidth()) / 2, (this.height - this.loadingPanel.getHeight()) - this.barHeightFull);
        addChild(this.loadingPanel);
        loadTaskData();
        refreshView();
        updateCancelLabel();
    }

    /**
     * Builds the task page from tasks and taskItems once a 7304 reply has been read. It is called
     * only from layout.
     */
    private void showTaskList() {
        if (this.loadingPanel != null) {
            removeChild(this.loadingPanel);
            this.loadingPanel = null;
        }
        updateCancelLabel();
        // With no definitions or no progress, showMessage also closes the screen.
        if (tasks == null || taskItems == null) {
            showMessage("现在没有任务");
            return;
        }
        // The 40-pixel header sets the content height. The badge is centred on row 19 of that
        // header.
        Widget header = new Widget();
        header.setSize(this.width, 40);
        setContent(header);
        addChild(createBackground());
        Image[] images = ResourceLoader.loadImages(new int[]{5, 33}, "/comm.pak");
        FramePanel contentPanel = new FramePanel(images[1]);
        contentPanel.setSize(this.width, (this.height - this.barHeightCurrent));
        AnimatedSprite badge = new AnimatedSprite(images[0]);
        int y = 0;
        badge.setPosition((this.width - badge.getWidth()) / 2, 19 - (badge.getHeight() / 2));
        badge.enabled = false;
        addChild(badge);
        // y becomes the content height plus 4, and the panel takes the rest above
        // barHeightCurrent. For example, height 320, bar 30 and content height 40 give y 44 and a
        // panel 246 tall. This replaces the size set just above.
        y += getContentHeight() + 4;

        contentPanel.setSize(this.width - 8, (this.height - this.barHeightCurrent) - y);
        Vector itemList = new Vector();
        ItemList2 vlist = new ItemList2();
        // No frame: the list has no margins, so it fits totalHeight plus its padding.
        vlist.setMargins(0, 0);
        vlist.setSize(contentPanel.getWidth() - 24, 0);
        vlist.padX = 6;
        vlist.padY = 2;
        // Usable item width: the list width minus its right padding. Each item uses it as its
        // width, and the description wraps inside it.
        int maxWidth = vlist.getWidth() - vlist.getRightPadding();
        int totalHeight = 0;
        int todayTaskId = findTodayTaskId();
        for (int i = 0; i < tasks.length; i++) {
            if (tasks[i].shown) {
                for (int j = 0; j < taskItems.length; j++) {
                    // A shown task is listed when its id matches a definition. Ids 20, 21 and 22
                    // are listed only if not done or equal to today's task id, and, once one of
                    // them is listed, only if their definition id is not above lastTaskId. For
                    // example, with 20 and then 21 both open, 20 is listed and 21 is skipped; with
                    // 21 and then 20, both are listed and lastTaskId ends at 20.
                    if (tasks[i].taskId == taskItems[j].taskId && (tasks[i].taskId != 20
                            && tasks[i].taskId != 21
                            && tasks[i].taskId != 22
                            || (!tasks[i].done
                            || todayTaskId == tasks[i].taskId)
                            && (!this.hasTerminalTask || taskItems[j].taskId <= this.lastTaskId))) {
                        Widget item = new Widget();
                        RichTextItem taskTitle = new RichTextItem();
                        taskTitle.richText = true;
                        taskTitle.setText(new StringBuffer().append("[meta fontColor=\"15858006\" /]").append(taskItems[j].alias).toString());
                        taskTitle.setPosition(0, 3);
                        // Screens under 320 pixels tall use 1-pixel gaps between title,
                        // description and status instead of 3 and 2.
                        if (this.height < 320) {
                            taskTitle.setPosition(0, 1);
                        }
                        item.addChild(taskTitle);
                        RichTextItem desc = new RichTextItem();
                        // The description wraps to maxWidth minus the list's horizontal padding on
                        // both sides and 8 more pixels.
                        desc.setTextAligned(new StringBuffer().append("[meta fontColor=\"16777215\" /]").append(taskItems[j].description).toString(), (maxWidth - (vlist.padX * 2)) - 8, true);
                        desc.setPosition(0, taskTitle.getY() + taskTitle.getHeight() + 2);
                        if (this.height < 320) {
                            desc.setPosition(0, (taskTitle.getY() + taskTitle.getHeight()) + 1);
                        }
                        item.addChild(desc);
                        RichTextItem taskStatus = new RichTextItem();
                        taskStatus.richText = true;
                        if (tasks[i].done) {
                            taskStatus.setText("[meta fontColor=\"56285\" /]已完成");
                        } else {
                            // Only the first "{d0}" in processDesc takes the progress value. For
                            // example, "{d0}/5" with progress 3 reads "3/5".
                            taskStatus.setText(TextUtil.replaceFirst(new StringBuffer().append("[meta fontColor=\"56285\" /]").append(taskItems[j].processDesc).toString(), "{d0}", String.valueOf(tasks[i].progress)));
                        }
                        taskStatus.setPosition(desc.getX(), desc.getY() + desc.getHeight() + 2);
                        if (this.height < 320) {
                            taskStatus.setPosition(desc.getX(), (desc.getY() + desc.getHeight()) + 1);
                        }
                        item.addChild(taskStatus);
                        item.enabled = true;
                        item.cornerRadius = 4;
                        // An item's height is the bottom of its status line plus 3, and
                        // totalHeight sums these to size the list.
                        item.setSize(maxWidth, 3 + (taskStatus.getY() + taskStatus.getHeight()));
                        totalHeight += item.getHeight();
                        itemList.addElement(item);
                        if (tasks[i].taskId == 20 || tasks[i].taskId == 21 || tasks[i].taskId == 22) {
                            this.hasTerminalTask = true;
                            this.lastTaskId = taskItems[j].taskId;
                        }
                    }
                }
            }
        }
        // Every task may be filtered out even when tasks exist, so an empty list is checked
        // separately.
        if (itemList.size() == 0) {
            showMessage("现在没有任务");
            return;
        }
        Widget[] listItems = new Widget[itemList.size()];
        for (int i2 = 0; i2 < itemList.size(); i2++) {
            listItems[i2] = (Widget) itemList.elementAt(i2);
        }
        vlist.setItems(0, listItems);
        // The list height is capped at four fifths of the screen, for example 256 on a 320-pixel
        // screen. A capped list gets fill and border colours, focus on its first item and an
        // enabled panel; otherwise these are cleared and the panel disabled.
        if (totalHeight > (this.height * 4) / 5) {
            totalHeight = (this.height * 4) / 5;
            vlist.backgroundColor = 1389669;
            vlist.fillColors = new int[]{2707851, 2707851, 2707851};
            vlist.selectedBorderColor = 6532470;
            vlist.setFocusIndex(0);
            contentPanel.enabled = true;
        } else {
            vlist.backgroundColor = -1;
            vlist.fillColors = null;
            vlist.selectedBorderColor = -1;
            contentPanel.enabled = false;
        }
        // padY is added above and below the items to give the list's final height.
        vlist.setSize(vlist.getWidth(), totalHeight + (vlist.padY * 2));
        vlist.setPosition(9, 1);
        contentPanel.addChild(vlist);
        setFocusChild(vlist);
        contentPanel.setPosition((this.width - contentPanel.getWidth()) / 2, getContentHeight() + 2);
        addChild(contentPanel);
    }

    /**
     * The year, the zero-based month and the day of month as one number, two digits each for month
     * and day. For example, month index 3 and day 7 add "0307" after the year.
     */
    public static int getTodayDate() {
        // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH. The value grows with the
        // date, so later days compare greater, and the default time zone decides where a day ends.
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        return c.get(1) * 10000 + c.get(2) * 100 + c.get(5);
    }

    /**
     * The label wraps to the screen width minus 18 and sits 9 pixels down. The panel height is the
     * label height plus 9. Callers move the panel again after creating it.
     */
    private Widget createLoadingPanel(String text) {
        FramePanel panel = new FramePanel();
        panel.setSize(this.width, 0);
        RichTextItem label = new RichTextItem();
        label.setTextAligned(text, (panel.getWidth() - 8) - 10, true);
        label.setAlignment(1);
        label.textColor = 8110591;
        label.setPosition((this.width - label.textWidth) / 2, 9);
        panel.addChild(label);
        panel.setSize(this.width, (label.getHeight() + 4) + 5);
        panel.setPosition((this.width - panel.getWidth()) / 2, (this.height - panel.getHeight()) - this.barHeightFull);
        return panel;
    }

    /**
     * The cached progress is loaded before buildHeader, so the grid is first drawn from the cache;
     * the loading panel then covers it until the 7303 reply. While the dispatcher is not
     * destroyed, this screen registers as a listener and a download of glory.png starts, which
     * loadVersionedImage later reads.
     */
    private void showAchievementPanel() {
        loadTaskData();
        buildHeader();
        this.loadingPanel = createLoadingPanel("正在刷新成就信息，请稍候...");
        this.loadingPanel.setSize(this.loadingPanel.getWidth(), this.loadingPanel.getHeight());
        this.loadingPanel.setPosition((this.width - this.loadingPanel.getWidth()) / 2, (this.height - this.loadingPanel.getHeight()) - this.barHeightCurrent);
        addChild(this.loadingPanel);
        refreshView();
        if (!EventDispatcher.destroyed) {
            EventDispatcher.getInstance().listeners.addElement(this);
            ResourceDownloader.setup(new int[]{4}, new String[]{"glory.png"}, null);
        }
        updateCancelLabel();
    }

    /**
     * The title badge sits on the 40-pixel header. pageContainer fills the space from 2 pixels
     * below the content height down to barHeightFull, less 4. For example, height 320, bar 30 and
     * content height 40 give 246. The first grid is built at the end of this method.
     */
    private void buildHeader() {
        Widget header = new Widget();
        header.setSize(this.width, 40);
        setContent(header);
        addChild(createBackground());
        Image[] images = ResourceLoader.loadImages(new int[]{11, 33}, "/comm.pak");
        this.titleBadge = new AnimatedSprite(images[0]);
        this.pageContainer = new FramePanel(images[1]);
        this.titleBadge.setPosition((this.width - this.titleBadge.getWidth()) / 2, 19 - (this.titleBadge.getHeight() / 2));
        this.titleBadge.enabled = false;
        addChild(this.titleBadge);
        this.pageContainer.setSize(this.width - 8, ((this.height - this.barHeightFull) - getContentHeight()) - 4);
        this.pageContainer.setPosition((this.width - this.pageContainer.getWidth()) / 2, getContentHeight() + 2);
        this.pageContainer.enabled = true;
        addChild(this.pageContainer);
        showResult();
    }

    private void showResult() {
        updateCancelLabel();
        showAchievementGrid();
    }

    /**
     * Builds a grid with one badge per entry in achievementItems and the badge's image frame taken
     * from achievements.
     */
    private void showAchievementGrid() {
        // A message, which also closes the screen, appears only when the dispatcher is destroyed
        // and a reply is pending. The first build from buildHeader, before any data, returns
        // silently.
        if (achievementItems == null || achievements == null || this.pageContainer == null) {
            if (EventDispatcher.destroyed && pendingRefresh) {
                showMessage("现在没有成就");
                return;
            }
            return;
        }
        if (this.achievementList != null) {
            this.pageContainer.removeChild(this.achievementList);
            this.achievementList = null;
        }
        // Leaves 30 pixels of the container below the grid; the grid viewport starts at five
        // sevenths of the remainder.
        int availableHeight = this.pageContainer.getHeight() - 30;
        Image[] images = ResourceLoader.loadImages(new int[]{13, 12}, "/comm.pak");
        Image gloryImage = loadVersionedImage("glory.png");
        // Without the downloaded glory image no grid is built, and any earlier grid has already
        // been removed.
        if (gloryImage == null) {
            return;
        }
        this.selectionBadge = new AnimatedSprite(images[1]);
        this.achievementList = new TaskGrid(this);
        this.achievementList.setSize(this.pageContainer.getWidth() - 8 - 2, 0);
        int scrollOffset = 0;
        int viewportHeight = (availableHeight * 5) / 7;
        int cellWidth = images[0].getWidth();
        int cellSpacing = 10;
        int containerWidth = (this.achievementList.getWidth() - (2 * this.marginX)) - this.achievementList.getBarWidth();
        int cellsPerRow = 2;
        // widen the row until one more cell no longer fits
        while (true) {
            if ((cellsPerRow * cellWidth) + ((cellsPerRow + 1) * cellSpacing) > containerWidth) {
                break;
            }
            cellsPerRow++;
        }
        this.gridCols = cellsPerRow - 1;
        // Spreads the leftover width over gridCols+1 gaps; in the example above, (200-120)/4 is
        // 20. Each cell is padded by this value in both directions.
        int cellSpacingY = (containerWidth - (this.gridCols * cellWidth)) / (this.gridCols + 1);
        // Rounds up, so 7 achievements in 3 columns make 3 rows.
        this.gridRows = (achievementItems.length / this.gridCols) + (achievementItems.length % this.gridCols == 0 ? 0 : 1);
        this.achievementList.fixedGap = 0;
        this.achievementList.padding = 0;
        this.achievementGrid = new Widget[this.gridRows][];
        int cellCount = 0;
        int i = 0;
        while (true) {
            if (i >= this.gridRows) {
                break;
            }
            Widget[] row = new Widget[this.gridCols];
            for (int col = 0; col < this.gridCols; col++) {
                if ((this.gridCols * i) + col < achievementItems.length) {
                    AnimatedSprite cellBadge = new AnimatedSprite(images[0]);
                    AnimatedSprite badgeGlory = new AnimatedSprite();
                    // The glory image is cut into one column of length+1 frames. Frame 0 is used
                    // for badges that are not done or unmatched, and frame taskOrder for done
                    // ones.
                    badgeGlory.setRegionGrid(gloryImage, 0, 0, gloryImage.getWidth(), gloryImage.getHeight(), 1, achievementItems.length + 1);
                    badgeGlory.setPosition((cellBadge.getWidth() - badgeGlory.getWidth()) / 2, (cellBadge.getHeight() - badgeGlory.getHeight()) / 2);
                    cellBadge.addChild(badgeGlory);
                    int progressIndex = 0;
                    // progressIndex is the position of the matching progress entry. Position 0 is
                    // stored as -1, so that 0 can mean no match; showTip undoes this mapping.
                    for (int t = 0; t < achievements.length; t++) {
                        int itemIndex = (this.gridCols * i) + col;
                        if (achievementItems[itemIndex].taskId == PacketState.getId(achievements[t])) {
                            progressIndex = t;
                            if (progressIndex == 0) {
                                progressIndex = -1;
                            }
                            // A taskOrder outside 1 to achievementItems.length has no frame of its
                            // own and shows frame 0.
                            if (achievementItems[itemIndex].taskOrder <= 0 || achievementItems[itemIndex].taskOrder > achievementItems.length) {
                                badgeGlory.setFrame(0);
                            } else if (PacketState.isDone(achievements[t])) {
                                badgeGlory.setFrame(achievementItems[itemIndex].taskOrder);
                            } else {
                                badgeGlory.setFrame(0);
                            }
                            break;
                        }
                    }
                    row[col] = new Widget();
                    row[col].enabled = true;
                    cellBadge.setPosition(cellSpacingY / 2, cellSpacingY / 2);
                    row[col].addChild(cellBadge);
                    // Int slot 0 of the cell carries progressIndex.
                    row[col].setIntData(0, progressIndex);
                    row[col].setSize(cellBadge.getWidth() + cellSpacingY, cellBadge.getHeight() + cellSpacingY);
                    cellCount++;
                } else {
                    row[col] = null;
                }
            }
            // Each row adds cellWidth plus the spacing, so scrollOffset ends as the full content
            // height of the grid.
            scrollOffset += cellSpacingY + cellWidth;
            this.achievementGrid[i] = row;
            i++;
        }
        if (cellCount <= 0) {
            if (EventDispatcher.destroyed) {
                showMessage("没有找到成就");
                return;
            }
            return;
        }
        this.achievementList.setCells(this.achievementGrid);
        // Cuts the viewport back to whole rows: it stops at the first row whose bottom passes the
        // viewport and uses that row's top. For example, rows 60 tall and a viewport of 150 stop
        // at row 2 and give 120.
        if (scrollOffset > viewportHeight) {
            for (int row2 = 0; row2 < this.gridRows; row2++) {
                if ((cellSpacingY + cellWidth) * (row2 + 1) > viewportHeight) {
                    viewportHeight -= viewportHeight - ((cellSpacingY + cellWidth) * row2);
                    break;
                }
            }
        }
        this.achievementList.enabled = true;
        // A content length is set only when the rows do not all fit in the viewport.
        if (scrollOffset > viewportHeight) {
            this.achievementList.setContentLength(scrollOffset);
        }
        this.achievementList.setMargins(0, 0);
        this.achievementList.setSize(this.achievementList.getWidth(), viewportHeight);
        this.achievementList.setPosition((this.pageContainer.getWidth() - this.achievementList.getWidth()) / 2, 2);
        this.achievementList.addChild(this.selectionBadge);
        this.pageContainer.addChild(this.achievementList);
        // Focuses the first cell, which exists because cellCount is above 0 and the first row's
        // first slot always holds an achievement.
        this.achievementList.onFocusChanged(null, this.achievementGrid[0][0]);
    }

    /**
     * The loading panel is cleared first, so the dispatchEvent call takes the close branch in both
     * modes before the message box opens.
     */
    private void showMessage(String text) {
        if (this.loadingPanel != null) {
            removeChild(this.loadingPanel);
            this.loadingPanel = null;
        }
        dispatchEvent(this.backButton, new Widget());
        MessageBox.showMessage(text);
    }

    /**
     * Shows title, description and status for the focused achievement below the grid. Text comes
     * from achievementItems at the list's focus index, and the progress comes from the passed
     * index.
     */
    private void showTip(int index) {
        if (this.loadingPanel != null) {
            return;
        }
        if (this.tipText != null) {
            this.pageContainer.removeChild(this.tipText);
            this.tipText = null;
        }
        // -1 stands for progress index 0, and 0 for a badge without progress, shown as not done
        // with 0.
        PacketState progress = index == 0 ? new PacketState() : achievements[index == -1 ? 0 : index];
        this.tipText = new TextEditor();
        this.tipText.setMargins(0, 0);
        // Despite its name, this is the fixed line height: the larger of the expression cell
        // height and the text font height.
        int maxWidth = Math.max(ExpressionPanel.cellHeight, BaseApp.textFont.getHeight());
        this.tipText.getTextView().setFixedLineHeight(maxWidth);
        int focusIndex = this.achievementList.getFocusIndex();
        String tipTitle = new StringBuffer().append("[meta fontColor=\"15858006\" /]").append(achievementItems[focusIndex].alias).append("\n").toString();
        String tipContent = new StringBuffer().append("[meta fontColor=\"16777215\" /]").append(achievementItems[focusIndex].description).append("\n").toString();
        String tipStatus = null;
        if (PacketState.isDone(progress)) {
            tipStatus = "[meta fontColor=\"56285\" /]已完成";
        } else {
            tipStatus = TextUtil.replaceFirst(new StringBuffer().append("[meta fontColor=\"56285\" /]").append(achievementItems[focusIndex].processDesc).toString(), "{d0}", String.valueOf(PacketState.getProgress(progress)));
        }
        this.tipText.setPosition(12, this.achievementList.getY() + this.achievementList.getHeight() + 8);
        int availableHeight = (this.pageContainer.getHeight() - this.tipText.getY()) - 4;
        int tipHeightOffset = availableHeight - (4 + 6);
        int lineHeight = new RichTextItem("国").getHeight() - 3;
        int tipHeight = ((tipHeightOffset / lineHeight) * lineHeight) + 4;
        this.tipText.setSize((this.pageContainer.getWidth() - 8) - 16, tipHeight);
        this.tipText.setTextLayout(new StringBuffer().append(tipTitle).append(tipContent).append(tipStatus).toString(), true);
        this.tipText.enabled = false;
        this.pageContainer.addChild(this.tipText);
    }

    /**
     * 刷新成就
     */
    public static void refreshAchievementData() {
        // The cache is read first, so the request carries the cached definition version, or 0 when
        // the cache belongs to another account. handleEvent hands event 510 to
        // parseServerResponse.
        loadAchievementData();
        postUserTask(definitionVersion, "LordTGC");
    }

    /**
     * Mode 0 sends 7304, whose reply readTaskList reads. Mode 1 sends 7303, whose reply
     * readAchievements reads.
     */
    public void refreshView() {
        switch (mode) {
            case 0:
                sendTaskRequest();
                return;
            case 1:
                sendAchievementRequest();
                return;
            default:
        }
    }

    public static void saveCheckDate() {
        // Also updates the static checkDate. The uin and date are written as two ints into a
        // single record.
        byte[][] newData = new byte[1][];
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // Only the low 32 bits of the uin are stored. The loaders compare against the same
            // masked value.
            dos.writeInt((int) (MainApp.account.uin & 4294967295L));
            checkDate = getTodayDate();
            dos.writeInt(checkDate);
            newData[0] = baos.toByteArray();
        } catch (Exception e) {
        }
        ResourceLoader.saveRecords(lastCheckDateKey, newData);
    }

    /**
     * Writes record 0 with the uin and the given version, then one record per item in the exact
     * field order that loadAchievementData reads. A null array saves nothing.
     */
    public static void saveAchievementData(int size, TaskInfo[] items) {
        if (items != null) {
            // As in Config.saveSettings, a record whose writing fails keeps the bytes written so far.
            byte[][] newData = new byte[(items.length + 1)][];
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeInt((int) (MainApp.account.uin & 4294967295L));
                dos.writeInt(size);
                newData[0] = baos.toByteArray();
            } catch (Exception e) {
            }
            for (int i = 0; i < items.length; i++) {
                ByteArrayOutputStream itemBytes = new ByteArrayOutputStream();
                try {
                    DataOutputStream itemOut = new DataOutputStream(itemBytes);
                    itemOut.writeInt(items[i].taskId);
                    itemOut.writeShort(items[i].gameId);
                    itemOut.writeShort(items[i].eventId);
                    itemOut.writeShort(items[i].taskType);
                    itemOut.writeShort(items[i].taskOrder);
                    itemOut.writeShort(items[i].taskLoop);
                    itemOut.writeInt(items[i].taskValue);
                    itemOut.writeInt(items[i].giftValue);
                    itemOut.writeInt(items[i].validTime);
                    itemOut.writeUTF(items[i].description);
                    itemOut.writeUTF(items[i].alias);
                    itemOut.writeInt(items[i].modifyTime);
                    itemOut.writeShort(items[i].taskFlag);
                    itemOut.writeUTF(items[i].processDesc);
                    itemOut.writeUTF(items[i].finishDesc);
                    itemOut.writeInt(items[i].dispOrder);
                } catch (Exception e2) {
                }
                newData[i + 1] = itemBytes.toByteArray();
            }
            ResourceLoader.saveRecords(taskDetailKey, newData);
        }
    }

    /**
     * On a uin mismatch, it sets the version to 0 and returns, leaving the in-memory definitions
     * as they were. If reading record 0 throws, the version is kept and the item records are still
     * read. A cache holding only record 0 gives both definition arrays length 0.
     */
    public static void loadAchievementData() {
        byte[][] data = ResourceLoader.loadRecords(taskDetailKey);
        int size = 0;
        if (data != null && (size = data.length) > 0) {
            TaskInfo[] items = new TaskInfo[size - 1];
            for (int i = 0; i < size; i++) {
                // A record stored empty reads back as null.
                ByteArrayInputStream bais = new ByteArrayInputStream(data[i] == null ? new byte[0] : data[i]);
                DataInputStream dis = new DataInputStream(bais);
                if (i == 0) {
                    try {
                        if (dis.readInt() != ((int) (MainApp.account.uin & 4294967295L))) {
                            definitionVersion = 0;
                            return;
                        } else {
                            definitionVersion = dis.readInt();
                        }
                    } catch (Exception e) {
                    }
                } else {
                    TaskInfo item = new TaskInfo();
                    // As with the 510 reply, a record that fails to read keeps the fields read so
                    // far.
                    items[i - 1] = item;
                    try {
                        item.taskId = dis.readInt();
                        item.gameId = dis.readShort();
                        item.eventId = dis.readShort();
                        item.taskType = dis.readShort();
                        item.taskOrder = dis.readShort();
                        item.taskLoop = dis.readShort();
                        item.taskValue = dis.readInt();
                        item.giftValue = dis.readInt();
                        item.validTime = dis.readInt();
                        item.description = dis.readUTF();
                        item.alias = dis.readUTF();
                        item.modifyTime = dis.readInt();
                        item.taskFlag = dis.readShort();
                        item.processDesc = dis.readUTF();
                        item.finishDesc = dis.readUTF();
                        item.dispOrder = dis.readInt();
                    } catch (Exception e2) {
                    }
                }
            }
            splitAchievements(items);
        }
    }

    /**
     * Both arrays are cleared before record 0 is checked, so a cache from another account leaves
     * them null. If reading the header throws, the counts read so far stay in place; those never
     * read stay 0. A task or achievement record that fails to parse leaves its slot null.
     */
    public void loadTaskData() {
        int taskCount = 0;
        int achievementCount = 0;
        byte[][] data = ResourceLoader.loadRecords(taskProgressKey);
        if (data != null && data.length > 0) {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data[0]));
            tasks = null;
            achievements = null;
            try {
                if (dis.readInt() != ((int) (MainApp.account.uin & 4294967295L))) {
                    progressVersion = 0;
                    return;
                }
                progressVersion = dis.readInt();
                taskCount = dis.readInt();
                achievementCount = dis.readInt();
            } catch (Exception e) {
            }
            tasks = new PlayerRecord[taskCount];
            achievements = new PacketState[achievementCount];
            for (int i = 0; i < taskCount; i++) {
                DataInputStream taskIn = new DataInputStream(new ByteArrayInputStream(data[i + 1]));
                PlayerRecord task = new PlayerRecord();
                try {
                    task.taskId = taskIn.readInt();
                    task.score = taskIn.readShort();
                    task.rank = taskIn.readShort();
                    task.progress = taskIn.readLong();
                    task.shown = taskIn.readBoolean();
                    task.wins = taskIn.readInt();
                    task.losses = taskIn.readInt();
                    task.done = taskIn.readBoolean();
                    tasks[i] = task;
                } catch (Exception e2) {
                }
            }
            for (int i2 = 0; i2 < achievementCount; i2++) {
                DataInputStream achievementIn = new DataInputStream(new ByteArrayInputStream(data[i2 + 1 + taskCount]));
                PacketState achievement = new PacketState();
                try {
                    PacketState.setId(achievement, achievementIn.readInt());
                    PacketState.setCount(achievement, achievementIn.readShort());
                    PacketState.setProgress(achievement, achievementIn.readLong());
                    PacketState.setScore(achievement, achievementIn.readInt());
                    PacketState.setRank(achievement, achievementIn.readInt());
                    PacketState.setDone(achievement, achievementIn.readBoolean());
                    achievements[i2] = achievement;
                } catch (Exception e3) {
                }
            }
        }
    }

    /**
     * Download responses (504) are forwarded and the downloader restarted, and 510 replies are
     * parsed; both return true. The 7303 and 7304 replies are read and then fall through to return
     * false.
     */
    public boolean handleEvent(int eventType, Object eventData) {
        switch (eventType) {
            case 504:
                ResourceDownloader.handleResponse(eventData);
                EventDispatcher.getInstance().downloader.start();
                return true;
            case 510:
                parseServerResponse(eventData);
                return true;
            case 7303:
                readAchievements((ByteReader) eventData);
                break;
            case 7304:
                readTaskList((ByteReader) eventData);
                break;
            default:
        }
        return false;
    }

    public static boolean isNotified(Object cellData) {
        return false;
    }

    /**
     * Counts first so both arrays are sized exactly, then fills them keeping the input order. For
     * example, types 0, 1 and 0 give two task definitions and one achievement. A null array leaves
     * both fields unchanged.
     */
    private static void splitAchievements(TaskInfo[] items) {
        if (items != null) {
            int count = 0;
            for (int i = 0; i < items.length; i++) {
                if (items[i].taskType == 1) {
                    count++;
                }
            }
            taskItems = new TaskInfo[(items.length - count)];
            achievementItems = new TaskInfo[count];
            int x = 0;
            int y = 0;
            for (int i2 = 0; i2 < items.length; i2++) {
                if (items[i2].taskType == 1) {
                    achievementItems[x] = items[i2];
                    x++;
                } else {
                    taskItems[y] = items[i2];
                    y++;
                }
            }
        }
    }

    /**
     * A non-zero status, another uin or a count of 0 leaves achievements as they were. Each entry
     * skips a short and then reads id, done flag, rank as an unsigned int cast back to int, and a
     * list of longs of which only the first is kept. pendingRefresh is set in all these cases, but
     * not when reading throws, which can leave later slots null.
     */
    public void readAchievements(ByteReader response) {
        if (response != null) {
            try {
                if (response.readShort() == 0) {
                    long uin = response.readInt() & 4294967295L;
                    response.readInt();
                    response.readShort();
                    response.readInt();
                    response.readInt();
                    int achievementCount = response.readShort() & 65535;
                    if (uin == MainApp.account.uin && achievementCount > 0) {
                        achievements = new PacketState[achievementCount];
                        for (int i = 0; i < achievementCount; i++) {
                            response.readShort();
                            short id = response.readShort();
                            byte done = response.readByte();
                            long rank = response.readInt() & 4294967295L;
                            int progressCount = response.readShort() & 65535;
                            achievements[i] = new PacketState();
                            PacketState.setId(achievements[i], id);
                            PacketState.setDone(achievements[i], done != 0);
                            PacketState.setRank(achievements[i], (int) rank);
                            for (int j = 0; j < progressCount; j++) {
                                long progress = response.readLong();
                                if (j == 0) {
                                    PacketState.setProgress(achievements[i], progress);
                                }
                            }
                        }
                    }
                }
                pendingRefresh = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the unsigned achievement id when the reply's uin matches the current account; other
     * replies are ignored.
     */
    public static void readAchievementIds(ByteReader response) {
        if (response != null) {
            try {
                long uin = response.readInt() & 4294967295L;
                response.readShort();
                int achievementId = response.readShort() & 65535;
                response.readByte();
                long version = response.readInt() & 4294967295L;
                if (uin == MainApp.account.uin) {
                    achievementIds.addElement(new Integer(achievementId));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reply to 7304, with the same header layout as readAchievements.
     */
    public void readTaskList(ByteReader response) {
        if (response != null) {
            try {
                if (response.readShort() == 0) {
                    long uin = response.readInt() & 4294967295L;
                    response.readInt();
                    response.readShort();
                    response.readInt();
                    response.readInt();
                    int taskCount = response.readShort() & 65535;
                    if (uin == MainApp.account.uin && taskCount > 0) {
                        tasks = new PlayerRecord[taskCount];
                        for (int i = 0; i < taskCount; i++) {
                            response.readShort();
                            tasks[i] = new PlayerRecord();
                            tasks[i].taskId = response.readShort();
                            short status = response.readShort();
                            if (status == 1) {
                                tasks[i].shown = false;
                            } else {
                                tasks[i].shown = true;
                                tasks[i].done = false;
                                if (status == 3 || status == 4) {
                                    tasks[i].done = true;
                                }
                            }
                            int progressCount = response.readShort() & 65535;
                            for (int j = 0; j < progressCount; j++) {
                                long progress = response.readLong();
                                if (j == 0) {
                                    tasks[i].progress = progress;
                                }
                            }
                        }
                    }
                }
                pendingRefresh = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests achievement progress (7303) for Config.gameType and hands the packet to the game app.
     */
    public void sendAchievementRequest() {
        // The body matches sendTaskRequest exactly. Only the command code differs, and it decides
        // which reader handles the reply.
        DataWriter buffer = SocketClient.buildPacket((short) 7303, (short) 10);
        buffer.writeIntBE(0);
        buffer.writeShortBE(Config.gameType);
        buffer.writeIntBE(0);
        buffer.writeIntBE(4);
        buffer.writeIntBE(0);
        MainApp.getGameApp().sendData(buffer.toByteArray2());
    }

    /**
     * Requests task progress (7304) for Config.gameType and hands the packet to the game app.
     */
    public void sendTaskRequest() {
        DataWriter buffer = SocketClient.buildPacket((short) 7304, (short) 10);
        buffer.writeIntBE(0);
        buffer.writeShortBE(Config.gameType);
        buffer.writeIntBE(0);
        buffer.writeIntBE(4);
        buffer.writeIntBE(0);
        MainApp.getGameApp().sendData(buffer.toByteArray2());
    }

    /**
     * Nests the key in an ItemList whose total is the game type, inside a MessageList whose count
     * is the version. This is serialized into a SaveState with code subtractOffset(510), wrapped
     * in a ReportRequest carrying client details and the uin, and sent by POST to hallUrl. Any
     * exception is printed and nothing is sent.
     */
    public static void postUserTask(int version, String key) {
        try {
            int category = Config.gameType;
            String loginName = new StringBuffer().append(BaseApp.appName).append("_").append(BaseApp.appVersion).toString();
            DataWriter2 configBuffer = new DataWriter2();
            ItemList gameEntry = new ItemList();
            gameEntry.total = category;
            gameEntry.items = new Vector();
            gameEntry.items.addElement(key);
            Vector itemList = new Vector();
            itemList.addElement(gameEntry);
            MessageList list = new MessageList();
            list.count = version;
            list.items = itemList;
            list.write(configBuffer);
            SaveState state = new SaveState();
            state.code = OffsetUtil.subtractOffset((short) 510);
            state.payload = configBuffer.toByteArray();
            Vector stateList = new Vector();
            stateList.addElement(state);
            ReportRequest report = new ReportRequest();
            report.clientType = GameConfig.platformId;
            report.clientVersion = 10700;
            report.protocol = GameConfig.protocolVersion;
            report.deviceId = GameConfig.appId;
            report.uuid = GameConfig.uuid;
            report.deviceModel = GameConfig.deviceModel;
            report.signature = loginName;
            report.accountId = MainApp.account.uin;
            report.sequence = category;
            report.records = stateList;
            DataWriter2 reportBuffer = new DataWriter2();
            report.write(reportBuffer);
            HttpRequest request = new HttpRequest(OffsetUtil.subtractOffset((short) 510), GameConfig.hallUrl, reportBuffer.toByteArray(), null);
            request.setMethod("POST");
            MainApp.getGameApp().sendMessage(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a SyncData with result 0 is parsed. Records come from tag 0 and the version from tag 1,
     * and only the first record's "LordTGC" value is used. That value is encoded as UTF-8, parsed
     * into entries, split and cached with the version, so the next request carries it. dataLoaded
     * is set for any non-null event unless an exception escapes.
     */
    public static void parseServerResponse(Object eventData) {
        try {
            if (eventData != null) {
                if (eventData instanceof SyncData) {
                    SyncData serverResult = (SyncData) eventData;
                    if (serverResult.result == 0) {
                        DataBuffer dataBuffer = new DataBuffer(serverResult.payload);
                        Vector defaults = new Vector();
                        defaults.addElement(new ConfigRecord());
                        Vector records = (Vector) dataBuffer.readObject(defaults, 0, true);
                        int recordCount = records.size();
                        int version = dataBuffer.readInt(1, true);
                        if (recordCount > 0) {
                            ConfigRecord record = (ConfigRecord) records.elementAt(0);
                            if (record != null) {
                                String val = (String) record.values.get("LordTGC");
                                if (val != null) {
                                    byte[] valBytes = val.getBytes("UTF-8");
                                    if (valBytes != null) {
                                        ConfigureList configList = new ConfigParser().parse(valBytes);
                                        if (configList != null) {
                                            TaskInfo[] items = new TaskInfo[configList.entries.size()];
                                            for (int i = 0; i < items.length; i++) {
                                                try {
                                                    PropertyBag entry = (PropertyBag) configList.entries.elementAt(i);
                                                    TaskInfo taskItem = new TaskInfo();
                                                    // The item is stored before its fields are read, so
                                                    // an entry with a missing or non-numeric property
                                                    // keeps the fields already set. Fields not named in
                                                    // the entry keep their defaults.
                                                    items[i] = taskItem;
                                                    taskItem.taskId = Integer.parseInt((String) entry.properties.get("ID"));
                                                    taskItem.taskType = (short) Integer.parseInt((String) entry.properties.get("IsAchievement"));
                                                    taskItem.taskOrder = (short) Integer.parseInt((String) entry.properties.get("PicIndex"));
                                                    taskItem.description = (String) entry.properties.get("Desc");
                                                    taskItem.processDesc = (String) entry.properties.get("ProcessDesc");
                                                    taskItem.finishDesc = (String) entry.properties.get("FinishDesc");
                                                    taskItem.alias = (String) entry.properties.get("Alias");
                                                    taskItem.dispOrder = Integer.parseInt((String) entry.properties.get("DispOrder"));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            splitAchievements(items);
                                            saveAchievementData(version, items);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                dataLoaded = true;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Returns the id of the last task definition whose alias equals the fixed string, or -1 when
     * there is none or no definitions are loaded.
     */
    public int findTodayTaskId() {
        int taskId = -1;
        if (taskItems != null) {
            for (int i = 0; i < taskItems.length; i++) {
                if ("\u5bf9\u5c40\u4efb\u52a1".equals(taskItems[i].alias)) {
                    taskId = taskItems[i].taskId;
                }
            }
        }
        return taskId;
    }

    /**
     * Builds a full-screen backdrop from local.pak images. images[0] tiles the whole area, with
     * the counts rounded up so the edges are covered; for example, width 240 with 50-pixel tiles
     * needs 5 columns. The bottom edge gets a row of images[1], then images[6] between two
     * mirrored corners. images[5] runs along the top. A mirrored pair of images[3] and the
     * images[4] title are centred at the content height.
     */
    private FramePanel createBackground() {
        Image[] images = ResourceLoader.loadImages(new int[]{2, 3, 5, 9, 11, 12, 4}, "/local.pak");
        FramePanel background = new FramePanel();
        background.setSize(this.width, this.height);
        int count = background.getHeight() / images[0].getHeight();
        if (background.getHeight() % images[0].getHeight() != 0) {
            count++;
        }
        int count2 = background.getWidth() / images[0].getWidth();
        if (background.getWidth() % images[0].getWidth() != 0) {
            count2++;
        }
        for (int row = 0; row < count; row++) {
            for (int col = 0; col < count2; col++) {
                AnimatedSprite sp = new AnimatedSprite(images[0]);
                sp.setPosition(col * sp.getWidth(), row * sp.getHeight());
                sp.enabled = false;
                background.addChild(sp);
            }
        }
        AnimatedSprite leftCorner = new AnimatedSprite(images[2]);
        leftCorner.setPosition(0, background.getHeight() - leftCorner.getHeight());
        AnimatedSprite rightCorner = new AnimatedSprite(TextUtil.flipHorizontal(images[2]));
        rightCorner.setPosition(background.getWidth() - rightCorner.getWidth(), background.getHeight() - rightCorner.getHeight());
        AnimatedSprite sp1 = new AnimatedSprite(images[1]);
        int count3 = background.getWidth() / sp1.getWidth();
        if (background.getWidth() % sp1.getWidth() != 0) {
            count3++;
        }
        for (int col2 = 0; col2 < count3; col2++) {
            AnimatedSprite sp2 = new AnimatedSprite(images[1]);
            sp2.setPosition(col2 * sp2.getWidth(), background.getHeight() - sp2.getHeight());
            sp2.enabled = false;
            background.addChild(sp2);
        }
        AnimatedSprite centerTop = new AnimatedSprite(images[6]);
        // The middle strip spans the width between the two corners, and its tile count is rounded
        // up the same way.
        int count4 = (background.getWidth() - leftCorner.getWidth()) - rightCorner.getWidth();
        int count5 = count4 / centerTop.getWidth();
        if (((background.getWidth() - leftCorner.getWidth()) - rightCorner.getWidth()) % centerTop.getWidth() != 0) {
            count5++;
        }
        for (int col3 = 0; col3 < count5; col3++) {
            AnimatedSprite sp22 = new AnimatedSprite(images[6]);
            sp22.setPosition(leftCorner.getWidth() + (col3 * sp22.getWidth()), background.getHeight() - sp22.getHeight());
            sp22.enabled = false;
            background.addChild(sp22);
        }
        leftCorner.enabled = false;
        rightCorner.enabled = false;
        background.addChild(leftCorner);
        background.addChild(rightCorner);
        AnimatedSprite sp3 = new AnimatedSprite(images[5]);
        int count6 = background.getWidth() / sp3.getWidth();
        if (background.getWidth() % sp3.getWidth() != 0) {
            count6++;
        }
        for (int col4 = 0; col4 < count6; col4++) {
            AnimatedSprite sp23 = new AnimatedSprite(images[5]);
            sp23.setPosition(col4 * sp23.getWidth(), 0);
            sp23.enabled = false;
            background.addChild(sp23);
        }
        AnimatedSprite man = new AnimatedSprite(images[3]);
        man.setPosition(((background.getWidth() - (man.getWidth() * 2)) / 2), getContentHeight());
        AnimatedSprite women = new AnimatedSprite(TextUtil.flipHorizontal(images[3]));
        women.setPosition((((background.getWidth() - (man.getWidth() * 2)) / 2) + man.getWidth()), getContentHeight());
        man.enabled = false;
        women.enabled = false;
        background.addChild(man);
        background.addChild(women);
        AnimatedSprite title = new AnimatedSprite(images[4]);
        // A title wider than the background gets a negative x so that it overflows evenly on both
        // sides.
        if (title.getWidth() > background.getWidth()) {
            title.setPosition(-((title.getWidth() - background.getWidth()) / 2), getContentHeight());
        } else {
            title.setPosition((background.getWidth() - title.getWidth()) / 2, getContentHeight());
        }
        background.addChild(title);
        return background;
    }

    /**
     * These static accessors give other classes in the package the selection badge, tip display
     * and tip editor of a given screen. setTipText returns the editor it stores.
     */
    static AnimatedSprite getSelectionBadge(TaskScreen screen) {
        return screen.selectionBadge;
    }

    static void showTipAt(TaskScreen screen, int index) {
        screen.showTip(index);
    }

    static TextEditor getTipText(TaskScreen screen) {
        return screen.tipText;
    }

    static TextEditor setTipText(TaskScreen screen, TextEditor tip) {
        screen.tipText = tip;
        return tip;
    }
}
