/*
 * Callback with one method reporting that a week holds no events, with a boolean forward flag.
 */
package selrolor.kultur.eventsystem;

public interface NoEventsInWeekListener {
    void noEventsThisWeek(boolean forward);
}
