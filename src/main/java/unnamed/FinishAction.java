/*
 * Calls BaseApp.closeDialog on any event and reports the event as handled.
 */
package unnamed;

final class FinishAction extends Widget
{

    public boolean dispatchEvent(Object obj, Widget widget)
    {
        BaseApp.closeDialog();
        return true;
    }

    FinishAction()
    {
    }
}
