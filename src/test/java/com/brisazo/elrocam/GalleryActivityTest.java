/*
 * Tests the photo gallery: the folder grid over the app's photo folder, one folder's file grid,
 * the full-screen pager, deleting checked photos, the scan that finds folders holding matching
 * files, and the short names items show. Photos are real JPEGs written by the jpeg helper, and
 * each screen is reached by tapping a grid item and starting the intent the previous screen asked
 * for. The grids fill after the screen starts, so their titles are polled with waitFor before
 * anything is tapped.
 */
package com.brisazo.elrocam;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.brisazo.uicontrols.ImageFileItem;
import com.brisazo.uicontrols.ImageScanner;
import com.whiftec.util.Util;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GalleryActivityTest extends AppTest {
    /** A JPEG of width x width/2 under the app's photo folder. */
    private static File jpeg(String path, int width) throws IOException {
        // The path is appended directly, so it must begin with "/".
        File file = new File(Util.getExternalStoragePath() + "/ELRO IPCam" + path);
        file.getParentFile().mkdirs();
        // The height is half the width, and the width is what later tells the test's photos apart,
        // 320 against 160.
        Bitmap bmp = Bitmap.createBitmap(width, width / 2, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    /** The titles the grid shows. */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++)
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static void tap(GridView grid, int pos) {
        idle(50);
        // Child index is the position less the first visible position; the item click goes through
        // the grid's listener as a tap would.
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
    }

    private static GalleryActivity openFolder(GalleryActivity folders, String name) throws InterruptedException {
        GridView grid = folders.findViewById(R.id.list_view);
        waitFor(() -> titles(grid).contains(name), 5000);
        tap(grid, titles(grid).indexOf(name));
        return next(folders, GalleryActivity.class);
    }

    @Test
    public void galleryShowsFoldersFilesAndPhoto() throws Exception {
        jpeg("/Garden/20240101120000.jpg", 320);
        jpeg("/Garden/20240101120500.jpg", 160);
        jpeg("/Hallway/20240102080000.jpg", 320);
        // An empty folder, Office, is made so the check below shows folders without photos are
        // left out of the grid.
        new File(Util.getExternalStoragePath() + "/ELRO IPCam/Office").mkdirs();
        saveCamera(GARDEN, "garden2024", "Garden");
        app().LoadCameraListIfNecessary();
        LiveActivity live = start(LiveActivity.class, new Intent().putExtra("focused", 0));
        live.findViewById(LiveActivity.MENU_ID_GALLERY).performClick();
        GalleryActivity folders = next(live, GalleryActivity.class);
        GridView grid = folders.findViewById(R.id.list_view);
        waitFor(() -> grid.getCount() == 2, 5000);
        assertEquals(new HashSet<>(Arrays.asList("Garden", "Hallway")), new HashSet<>(titles(grid)));

        GalleryActivity files = openFolder(folders, "Garden");
        assertEquals("Garden", ((TextView) files.findViewById(R.id.text_title)).getText().toString());
        GridView photos = files.findViewById(R.id.list_view);
        // Titles are the file names without .jpg; sets are compared because the test does not fix
        // the grid's order.
        assertEquals(new HashSet<>(Arrays.asList("20240101120000", "20240101120500")), new HashSet<>(titles(photos)));
        // The photo's grid position is kept to check that the pager opens on the same item.
        int pos = titles(photos).indexOf("20240101120500");
        tap(photos, pos);
        ImageViewPagerActivity pager = next(files, ImageViewPagerActivity.class);
        idle(50);
        ViewPager vp = pager.findViewById(R.id.pager);
        assertEquals(pos, vp.getCurrentItem());
        Bitmap shown = null;
        // The pager keeps neighbouring pages as children; the page whose left edge equals the
        // scroll offset is the one on screen.
        for (int i = 0; i < vp.getChildCount(); i++) {
            View page = vp.getChildAt(i);
            if (page.getLeft() == vp.getScrollX())
                shown = ((BitmapDrawable) ((ImageView) page.findViewById(R.id.imgDisplay)).getDrawable()).getBitmap();
        }
        // A 160-pixel width identifies the 20240101120500 photo, the one tapped.
        assertEquals(160, shown.getWidth());
    }

    @Test
    public void deleteCheckedPhotos() throws Exception {
        File a = jpeg("/Garden/a.jpg", 64), b = jpeg("/Garden/b.jpg", 64), c = jpeg("/Garden/c.jpg", 64);
        GalleryActivity files = openFolder(start(GalleryActivity.class, new Intent().putExtra("scan", true)), "Garden");
        GridView grid = files.findViewById(R.id.list_view);
        List<String> before = titles(grid);
        // The first btn_right press switches to checking, the two taps check positions 0 and 1,
        // and the second press asks for confirmation.
        files.findViewById(R.id.btn_right).performClick();
        tap(grid, 0);
        tap(grid, 1);
        files.findViewById(R.id.btn_right).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // task by task, the grid is told of each change the deletion makes to its list
        for (int i = 0; i < 50 && grid.getCount() != 1; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(20);
            // After every single task the grid's count must match its adapter's, so the grid is
            // never left holding a stale count; the loop stops after 50 tasks or once one item is
            // left.
            assertEquals(grid.getAdapter().getCount(), grid.getCount());
        }
        waitFor(() -> grid.getCount() == 1, 5000);
        // Position 2 was not tapped, so its title is the one photo that must remain.
        String kept = before.get(2);
        assertEquals(Arrays.asList(kept), titles(grid));
        for (File f : new File[] {a, b, c})
            assertEquals(f.getName().startsWith(kept), f.exists());
    }

    @Test
    public void scannerPostsFoldersWithMatchingFiles() throws Exception {
        File root = new File(Util.getExternalStoragePath(), "scan");
        // Only a/1.jpg, a/2.JPG and a/b/4.jpg are expected: the match ignores case, thumb files,
        // the .png and the file named just "jpg" are left out, a nested folder is reported by its
        // own name, and c (only a thumb file) and the empty d are not reported.
        for (String name : new String[] {"a/1.jpg", "a/2.JPG", "a/thumb.jpg", "a/3.png", "a/jpg", "a/b/4.jpg", "c/thumb_5.jpg"}) {
            new File(root, name).getParentFile().mkdirs();
            new File(root, name).createNewFile();
        }
        new File(root, "d").mkdirs();
        final Map<String, Set<String>> found = new HashMap<>();
        // An array so the anonymous listener can set the flag.
        final boolean[] stopped = {false};
        ImageScanner scanner = new ImageScanner(app());
        scanner.setImageScannerListener(new ImageScanner.ImageScannerListener() {
            public void onScanStart() {
            }

            public void onScanStop() {
                stopped[0] = true;
            }

            public void onScanUpdate(ImageFileItem folder) {
                Set<String> names = new HashSet<>();
                for (ImageFileItem f : folder.getSubFileList())
                    names.add(new File(f.getFilePath()).getName());
                found.put(new File(folder.getFilePath()).getName(), names);
            }
        });
        scanner.doScan(root.getPath(), "jpg");
        // onScanStop marks the end of the scan, after which the map holds every folder reported.
        waitFor(() -> stopped[0], 5000);
        Map<String, Set<String>> expected = new HashMap<>();
        expected.put("a", new HashSet<>(Arrays.asList("1.jpg", "2.JPG")));
        expected.put("b", new HashSet<>(Arrays.asList("4.jpg")));
        assertEquals(expected, found);
    }

    @Test
    public void shortNames() {
        // A folder gives its last path segment; /sdcard, with no parent below the root, gives the
        // whole path.
        assertEquals("Garden", new ImageFileItem(true, "/sdcard/ELRO IPCam/Garden").getShortName());
        assertEquals("/sdcard", new ImageFileItem(true, "/sdcard").getShortName());
        assertEquals("20240101120000", new ImageFileItem(false, "/sdcard/Garden/20240101120000.jpg").getShortName());
        // A file loses only its last extension; with no extension the whole path is returned.
        assertEquals("snap.1", new ImageFileItem(false, "/sdcard/Garden/snap.1.jpg").getShortName());
        assertEquals("/sdcard/Garden/snap", new ImageFileItem(false, "/sdcard/Garden/snap").getShortName());
    }
}
