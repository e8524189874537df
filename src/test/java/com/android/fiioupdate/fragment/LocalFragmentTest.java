/*
 * Drives the local-package page of OtaUpdateActivity against a fake storage card made in a
 * temporary folder. setUp builds the card, registers it with the Device stub and opens the page.
 * The tests then tap rows and check the listing, the back behaviour, and whether tapping a zip
 * starts UpgradeActivity. Rows are read by binding fresh view holders from the RecyclerView
 * adapter, not from laid-out views. Listing happens asynchronously, so await polls through
 * Device.idleUntil until the rows match.
 */
package com.android.fiioupdate.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.fiioupdate.R;
import com.android.fiioupdate.activity.OtaUpdateActivity;
import com.android.fiioupdate.activity.UpgradeActivity;
import com.android.fiioupdate.stubs.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric supplies the Android framework, so the activity, toasts and started intents can be
 * inspected from the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Root of the fake removable volume; it holds folders A and b, the zips a.zip and z.zip,
     * notes.txt and A/inner.zip.
     */
    File card;
    /**
     * Stub that controls the device model, Wi-Fi, volumes, battery and free space, and that idles
     * the loopers for the waits.
     */
    Device device;
    OtaUpdateActivity activity;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // The mixed-case folder names and the non-zip file let the tests check that folders are
        // listed before zips and that other files are left out.
        card = folder.newFolder("card");
        new File(card, "b").mkdir();
        new File(card, "A").mkdir();
        for (String name : new String[]{"z.zip", "a.zip", "notes.txt", "A/inner.zip"}) {
            new File(card, name).createNewFile();
        }
        device = new Device("FiiO M17", "1.0.0");
        device.wifi(false);
        // The card is registered before the activity is built, so the page sees it when it first
        // lists the storage roots.
        device.addVolume(card, false);
        // setup() runs the activity through create, start and resume.
        activity = Robolectric.buildActivity(OtaUpdateActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.vp_content)).setCurrentItem(1);
        list = activity.findViewById(R.id.rv_choose_list);
        // The first level shows the two storage roots before any folder is opened.
        await("Internal storage", "External storage");
    }

    @Test
    public void listsRootsThenFoldersFirstAndZipsAndGoesBackUp() throws Exception {
        // Row 1 is "External storage", the card added in setUp.
        open(1);
        // notes.txt is absent: only folders and .zip files are listed, with folders first.
        await("A", "b", "a.zip", "z.zip");
        assertEquals(card.getPath(), ((TextView) activity.findViewById(R.id.tv_currrent_path)).getText().toString());
        // Row 0 is folder A, which holds only inner.zip.
        open(0);
        await("inner.zip");

        activity.findViewById(R.id.ib_back).performClick();
        await("A", "b", "a.zip", "z.zip");
        // Back from the card root returns to the roots list and does not close the screen; only a
        // second back at the root finishes the activity.
        activity.onBackPressed();
        await("Internal storage", "External storage");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aChosenZipIsInstalledOnlyWithEnoughBatteryAndSpace() throws Exception {
        open(1);
        await("A", "b", "a.zip", "z.zip");
        // With rows A, b, a.zip, z.zip, position 2 is a.zip; the install intent carries its
        // absolute path in the "file" extra.
        open(2);
        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(UpgradeActivity.class.getName(), install.getComponent().getClassName());
        assertEquals(new File(card, "a.zip").getAbsolutePath(), install.getStringExtra("file"));

        // 20 % battery while not charging is refused with the keep_30 toast, and no activity is
        // started.
        device.battery(20, false);
        open(2);
        assertEquals(activity.getString(R.string.keep_30), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The same 20 % while charging is accepted, so z.zip (row 3) goes to install.
        device.battery(20, true);
        open(3);
        assertEquals(new File(card, "z.zip").getAbsolutePath(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("file"));

        // With the stub's free space at 2047 the install is refused with the no-free-space toast.
        device.freeSpace(2047);
        open(3);
        assertEquals(activity.getString(R.string.error_no_free_space_title), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** Taps the row at position as the list binds it. */
    void open(int position) {
        row(position).itemView.performClick();
    }

    /**
     * A new holder of view type 0 is created and bound to position on every call, so rows are read
     * even though the test never lays out the list.
     */
    RecyclerView.ViewHolder row(int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    /**
     * Idles the device until the visible names equal names in order, and fails the test if that
     * has not happened within 10 000 ms.
     */
    void await(String... names) throws Exception {
        List<String> expected = Arrays.asList(names);
        assertTrue(device.idleUntil(() -> shown().equals(expected), 10_000));
    }

    /**
     * Collects the tv_name text of every adapter item by binding each position in turn.
     */
    List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(i).itemView.findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }
}
