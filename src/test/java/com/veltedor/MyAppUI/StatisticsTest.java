package com.veltedor.MyAppUI;

import static org.junit.Assert.assertTrue;

import android.support.design.widget.BottomNavigationView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.veltedor.MyAppAPI.Models.Album;
import com.veltedor.MyAppUI.MainTabBar.MainTabBarActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Usage reaches Flurry as named events and the backend as numbered statistics. Flurry keeps its
 * session and report files for the whole process, so this test has a sandbox of its own (the
 * package setting only makes its class loader differ), as a fresh start of the app has.
 */
@Config(instrumentedPackages = "com.flurry.android.FlurryAgent")
public class StatisticsTest extends UiTestBase {

    /**
     * Whether Flurry has the event with these parameters in the report it will send: the frames it
     * writes under files/.fstreaming, one JSON object each, with names and values in Base64.
     */
    private static boolean flurryRecorded(String event, String... parameters) {
        StringBuilder report = new StringBuilder();
        try (Stream<Path> files = Files.walk(new File(RuntimeEnvironment.getApplication().getFilesDir(), ".fstreaming").toPath())) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                report.append(new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String frame : report.toString().split("\\{\"fl\\.frame\\.version\"")) {
            boolean all = frame.contains("\"fl.event.name\":\"" + base64(event) + "\"");
            for (int i = 0; i < parameters.length; i += 2) all &= frame.contains("\"" + base64(parameters[i]) + "\":\"" + base64(parameters[i + 1]) + "\"");
            if (all) return true;
        }
        return false;
    }

    /** As Flurry's JSON holds it, with "/" escaped. */
    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)).replace("/", "\\/");
    }

    private boolean recorded(String statistic) {
        return server.statistics().stream().map(s -> s.get("ActionType") + " " + s.get("MetaInt") + " " + s.get("MetaStrings"))
                .collect(Collectors.toList()).contains(statistic);
    }

    @Test
    public void loginTabsAndAlbumsAreCountedInFlurryAndByTheBackend() {
        MainTabBarActivity tabs = mainTabs("jamie.lee@company.example", "Lee-Secret9");
        // The first screen started Flurry's session, so named events are passed on.
        assertTrue(FlurryAgent.isSessionActive());
        await(() -> flurryRecorded("User Login", "Login Type", "Email", "Email", "jamie.lee@company.example", "OrganizationId", "1"));
        await(() -> flurryRecorded("View Selected", "View", "News", "OrganizationId", "1"));
        // Login by email (1) from Android (2); the News tab (1).
        await(() -> recorded("1 1 [\"DeviceType\",\"2\"]") && recorded("2 1 []"));

        ((BottomNavigationView) tabs.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_photos);
        ListView[] albums = new ListView[1];
        await(() -> (albums[0] = tabs.findViewById(R.id.albumListView)) != null && albums[0].getCount() > 0);
        int events = 0;
        while (!((Album) albums[0].getItemAtPosition(events)).name.equals("Events")) events++;
        albums[0].performItemClick(albums[0].getAdapter().getView(events, null, albums[0]), events, events);
        await(() -> flurryRecorded("View Selected", "View", "Photos", "OrganizationId", "1"));
        // The Photos tab (3), then the Events album (1).
        await(() -> recorded("2 3 []") && recorded("3 1 []"));
    }
}
