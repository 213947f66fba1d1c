package com.veltedor.MyAppAPI;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.veltedor.MyAppAPI.Managers.PushNotificationManager;
import com.veltedor.MyAppAPI.Managers.StatisticsManager;
import com.veltedor.ServerTestBase;

import java.util.List;

import org.junit.Test;

/** The fire-and-forget requests: the device's push registration and usage statistics. */
public class PushAndStatisticsTest extends ServerTestBase {

    @Test
    public void pnsTokenIsRegisteredForTheMemberAndOrganization() {
        login("sam.rivera@company.example", "Regatta-55", 2);
        PushNotificationManager.updatePnsToken("fcm-device-token-1");
        await(() -> !server.pnsRegistrations().isEmpty());

        JsonObject registration = server.pnsRegistrations().get(0);
        assertEquals("fcm-device-token-1", registration.get("Handle").getAsString());
        assertEquals(4, registration.get("MemberId").getAsInt());
        assertEquals(2, registration.get("OrganizationId").getAsInt());
    }

    @Test
    public void statisticIsRecordedWithItsValues() {
        login("alex.morgan@company.example", "Harbor#2024", 1);
        StatisticsManager.logEvent(StatisticsManager.ActionType.AlbumViewed, 7, "Harbor Clean-up");
        // the login has recorded its own statistic already
        await(() -> server.statistics().size() == 2);

        List<JsonObject> statistics = server.statistics();
        assertEquals(StatisticsManager.ActionType.Login.getValue(), statistics.get(0).get("ActionType").getAsInt());
        JsonObject viewed = statistics.get(1);
        assertEquals(3, viewed.get("ActionType").getAsInt());
        assertEquals(7, viewed.get("MetaInt").getAsInt());
        assertEquals("[\"Harbor Clean-up\"]", viewed.get("MetaStrings").toString());
        assertEquals(1, viewed.get("MemberId").getAsInt());
        assertEquals(1, viewed.get("OrganizationId").getAsInt());
    }
}
