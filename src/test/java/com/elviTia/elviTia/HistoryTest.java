/*
 * Checks the History page against calls with a real DoorController and the real IDorSipService,
 * and its empty state when there are no calls. Each step waits on one condition before it acts:
 * connection, ringing, call state, or the number of callEnded broadcasts. rows() switches the
 * pager to History on every call, so each check reads the list the page has just loaded again.
 */
package com.elviTia.elviTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elviTia.elviTia.sip.IDorSipService;

import doorcontroller.DoorController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The History page, fed by the real IDorSipService as calls with the door controller stand-in end. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Robolectric's application for this test; its shadow records the broadcasts that
     * awaitCallsEnded counts.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity screen;

    private void start() {
        screen = AppRunner.open(MainActivity.class, null).get();
    }

    /**
     * Waits until the service has told the screens of `count` ended calls, so that the screen's own
     * switch to the Intercom page runs before the test picks a page.
     */
    private void awaitCallsEnded(long count) throws Exception {
        // Counts every callEnded broadcast since the test began, so the count is cumulative: 1
        // after the first call, 3 after the third.
        AppRunner.await(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "callEnded".equals(intent.getStringExtra("message"))).count() == count);
    }

    private void page(int index) {
        // Idles both before and after the switch, so pending page changes finish and the new page
        // can load its list.
        AppRunner.idle(20);
        ((ViewPager) screen.findViewById(R.id.mainViewPager)).setCurrentItem(index);
        AppRunner.idle(20);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        AppRunner.idle(20);
    }

    /** Each row as "name: kind", the time between them dropped once checked to be there. */
    private List<String> rows() {
        page(EChildPage.History.ordinal());
        List<String> rows = new ArrayList<>();
        ViewGroup list = screen.findViewById(R.id.historyList);
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = ((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString();
            // text2 holds the time and the kind separated by two spaces; the time part must
            // contain a digit, and only the kind is kept.
            String[] timeAndKind = ((TextView) list.getChildAt(i).findViewById(android.R.id.text2)).getText().toString().split("  ");
            assertTrue(timeAndKind[0].matches(".*\\d.*"));
            rows.add(name + ": " + timeAndKind[1]);
        }
        return rows;
    }

    @Test
    public void answeredMissedAndOutgoingCallsListedNewestFirst() throws Exception {
        DoorController controller = AppRunner.startDoorController(false);
        try {
            // Doors 101 and 102 are named Front door and Garage, so ring 1 and ring 2 show by
            // those names; 100 is the main door.
            AppRunner.sipAccount(controller).putString("sip_main_door_msn", "100")
                    .putString("DoorSettings", "{\"DoorSettings\":[{\"DoorName\":\"Front door\",\"DoorMSN\":\"101\"},"
                            + "{\"DoorName\":\"Garage\",\"DoorMSN\":\"102\"}]}").commit();
            IDorSipService service = AppRunner.bindRealSipService();
            start();
            AppRunner.await(service::isConnected);

            controller.command("ring 1");
            // The door name becomes visible once the incoming call reaches the screen.
            AppRunner.await(() -> screen.findViewById(R.id.callingDoorName).getVisibility() == View.VISIBLE);
            click(R.id.green_button);
            AppRunner.await(service::isInCall);
            // Hanging up after answering records the call as Answered.
            click(R.id.red_button);
            awaitCallsEnded(1);
            assertEquals(List.of("Front door: Answered"), rows());

            // The page reads the history again when it is shown again.
            controller.command("ring 2");
            AppRunner.await(service::isRinging);
            // The controller hangs up before anyone answers, so Garage is listed as Missed.
            controller.command("hangup");
            awaitCallsEnded(2);
            // concierge_button is on the Intercom page: the first click calls the main door and
            // the second ends that call.
            page(EChildPage.Intercom.ordinal());
            click(R.id.concierge_button);
            AppRunner.await(service::isInCall);
            click(R.id.concierge_button);
            awaitCallsEnded(3);
            // Newest first; the outgoing call shows the number 100, since no door name is set for
            // it.
            assertEquals(List.of("100: Outgoing", "Garage: Missed", "Front door: Answered"), rows());
            // With rows present, the empty message is hidden.
            assertEquals(View.GONE, screen.findViewById(R.id.historyEmpty).getVisibility());
        } finally {
            AppRunner.closeScreens();
            // Stopped in finally, so a failed assert still stops the controller.
            controller.stop();
        }
    }

    @Test
    public void emptyHistorySaysSo() {
        AppRunner.bindRealSipService();
        start();
        // With no controller and no calls, the list has no rows.
        assertEquals(List.of(), rows());
        TextView empty = screen.findViewById(R.id.historyEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No calls yet", empty.getText().toString());
    }
}
