package com.brisazo.elrocam;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.util.Map;

import stubserver.StubServer;

/**
 * The start (README: mvn -q test -Dtest=StartApp): the host's part only. It launches the app's
 * MainActivity under Robolectric beside the stub server, lets it run its own timers for a few seconds
 * and prints what the main screen shows and what the stub server received.
 */
public class StartApp extends AppTest {
    @Test
    public void run() throws Exception {
        MainActivity main = start(MainActivity.class, null);
        long end = System.currentTimeMillis() + 6000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            idle(50);
        }
        System.out.println("== " + ((TextView) main.findViewById(R.id.text_title)).getText());
        ListView list = main.findViewById(R.id.list_view);
        ListAdapter adapter = list.getAdapter();
        if (adapter.getCount() == 0)
            System.out.println("(no cameras saved)");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.cam_name)).getText() + "  ["
                    + ((TextView) row.findViewById(R.id.cam_state)).getText() + "]");
        }
        System.out.println("== stub server received:");
        for (Map<String, String> r : StubServer.requests)
            System.out.println(r);
    }
}
