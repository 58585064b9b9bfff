package com.brisazo.elrocam;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

public class MainActivityTest extends AppTest {
    @Test
    public void startShowsSavedCamerasAndRegisters() throws Exception {
        saveCamera(GARDEN, "garden2024", "Garden");
        saveCamera(HALLWAY, "hall4321", "Hallway");
        MainActivity main = start(MainActivity.class, null);
        ListView list = main.findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(str(R.string.activity_name), ((TextView) main.findViewById(R.id.text_title)).getText().toString());
        waitFor(() -> StubServer.received("/apns.php", "reg_bind").size() >= 2, 10000);
        assertEquals(2, StubServer.received("/apns.php", "reg_client").size());
    }
}
