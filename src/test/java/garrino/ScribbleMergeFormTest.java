/*
 * Drives the real window from main() through its Swing components, reached by private field name,
 * and checks the fields, files and pdf pages each action leaves. setUp shows a new window and
 * makes a new iRex folder for every test, and tearDown disposes the window. The dialogs that
 * buttons open are modal, so each helper that answers one starts a polling thread with answer()
 * before click() presses the button. The click only returns once that thread has closed the
 * dialog. Merge results are read back as raw page content through IRexFolder.pages.
 */
package garrino;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of the window as main() builds it: its buttons are pressed, and its dialogs answered as
 * a user would.
 */
public class ScribbleMergeFormTest {

    /**
     * Each test gets an empty folder, so the iRex folder made in setUp and any output files do not
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ScribbleMergeForm form;
    private File dir;

    @Before
    public void setUp() throws Exception {
        ScribbleMergeForm.main(new String[0]);
        // Waiting for an empty task on the event dispatch thread lets the work that main() queued
        // there run first, so the window is showing before the frames are searched.
        SwingUtilities.invokeAndWait(() -> { });
        // Windows of earlier tests have been disposed and are no longer showing, so only this
        // test's window is picked.
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof ScribbleMergeForm && frame.isShowing()) {
                form = (ScribbleMergeForm) frame;
            }
        }
        // The folder is named book.pdf inside the temporary root, so its parent is the root that
        // the destination checks compare against.
        dir = IRexFolder.make(tmp.getRoot());
    }

    @After
    public void tearDown() throws Exception {
        // Disposing on the event dispatch thread ends the window without going through the frame's
        // close operation, which would exit the JVM.
        SwingUtilities.invokeAndWait(() -> form.dispose());
    }

    @Test
    public void startShowsWindowWithCreateNewSelected() throws Exception {
        assertEquals("garriNo", form.getTitle());
        assertTrue(this.<AbstractButton>get("rbtMTCreateNew").isSelected());
        assertTrue(this.<JTextField>get("txtDestination").isEnabled());
        assertEquals("Merge", this.<AbstractButton>get("btnMerge").getText());
    }

    @Test
    public void sourceBrowseAcceptsIRexFolderAndRefusesOthers() throws Exception {
        chooseFile("btnSource", dir);
        assertEquals(dir.getPath(), text("txtSource"));
        // Choosing a source fills the destination with the folder's parent, here the temporary
        // root.
        assertEquals(tmp.getRoot().getPath(), text("txtDestination"));

        // Without its scribble.irx the folder is refused, and the source field is left empty.
        new File(dir, "scribble.irx").delete();
        chooseFile("btnSource", dir);
        assertEquals("", text("txtSource"));
    }

    @Test
    public void mergeTypesSetDestinationAndOptions() throws Exception {
        chooseFile("btnSource", dir);
        click("rbtMTExisting");
        // Merging into the existing folder targets its book.pdf and disables both the destination
        // field and the scribbles-only option.
        assertEquals(dir.getPath() + File.separator + "book.pdf", text("txtDestination"));
        assertFalse(this.<JTextField>get("txtDestination").isEnabled());
        assertFalse(this.<AbstractButton>get("chkScribblesOnly").isEnabled());
        click("rbtMTReplaceAll");
        // Replacing the whole folder targets the folder path itself.
        assertEquals(dir.getPath(), text("txtDestination"));

        click("rbtMTCreateNew");
        assertEquals("", text("txtDestination"));
        assertTrue(this.<JTextField>get("txtDestination").isEnabled());
        // Scribbles-only disables keeping the manifest, and clearing it enables that option again.
        click("chkScribblesOnly");
        assertFalse(this.<AbstractButton>get("chkKeepManifest").isEnabled());
        click("chkScribblesOnly");
        assertTrue(this.<AbstractButton>get("chkKeepManifest").isEnabled());
    }

    @Test
    public void colorChosenCancelledAndReset() throws Exception {
        chooseColor("pntMapFF", new Color(0x12, 0x34, 0xAB));
        // The chosen color shows on the label in upper-case hex and as the panel's background.
        assertEquals("#1234AB", this.<JLabel>get("lblFF_new").getText());
        assertEquals(new Color(0x12, 0x34, 0xAB), this.<JPanel>get("pnlFF_new").getBackground());
        // Closing the chooser without confirming keeps the label at the mapping's own color.
        chooseColor("pntMapAA", null);
        assertEquals("#AAAAAA", this.<JLabel>get("lblAA_new").getText());

        // Reset puts each chosen color back to the color it maps from, as shown here for FF.
        click("btnReset");
        assertEquals("#FFFFFF", this.<JLabel>get("lblFF_new").getText());
        assertEquals(Color.WHITE, this.<JPanel>get("pnlFF_new").getBackground());
    }

    @Test
    public void destinationBrowseAddsPdf() throws Exception {
        // A name without an extension gets .pdf added, and one ending in upper-case .PDF is kept
        // as typed.
        chooseFile("btnDestination", new File(tmp.getRoot(), "out"));
        assertEquals(new File(tmp.getRoot(), "out.pdf").getPath(), text("txtDestination"));
        chooseFile("btnDestination", new File(tmp.getRoot(), "OUT.PDF"));
        assertEquals(new File(tmp.getRoot(), "OUT.PDF").getPath(), text("txtDestination"));
    }

    @Test
    public void mergeCreateNewDrawsStrokesInMappedColor() throws Exception {
        File fileOutput = new File(tmp.getRoot(), "out.pdf");
        merge(fileOutput);
        String[] strPages = IRexFolder.pages(fileOutput);
        assertEquals("3", strPages[0]);
        // Page 1's #000000 stroke is mapped to red. Page 3's #555555 is not mapped and is decoded
        // as written: 0x55 / 255 = 85 / 255 = 1/3 for each channel.
        assertTrue(strPages[1].contains("1 0 0 RG"));
        assertTrue(strPages[3].contains("0.33333 0.33333 0.33333 RG"));
        // Creating a new pdf leaves the source folder's scribbles in place.
        assertTrue(new File(dir, "scribble.irx").exists());
    }

    @Test
    public void mergeScribbledPagesOnlyNumbersThem() throws Exception {
        click("chkScribblesOnly");
        File fileOutput = new File(tmp.getRoot(), "out.pdf");
        merge(fileOutput);
        String[] strPages = IRexFolder.pages(fileOutput);
        // Only pages 1 and 3 have strokes, so two pages are written, each labelled with its source
        // page number. Output page 2 still carries the text of source page 3.
        assertEquals("2", strPages[0]);
        assertTrue(strPages[1].contains("(1)Tj") && strPages[1].contains("1 0 0 RG"));
        assertTrue(strPages[2].contains("(3)Tj") && strPages[2].contains("(page 3)Tj"));
    }

    @Test
    public void mergeKeepManifestMakesNewFolderOnlyOnce() throws Exception {
        click("chkKeepManifest");
        File dirOutput = new File(tmp.getRoot(), "out.pdf");
        merge(dirOutput);
        // Keeping the manifest makes the destination a folder, named as typed, that holds the
        // merged pdf under the source's pdf name, as getPdfFromIRexFolder finds it.
        File fileOutput = new File(dirOutput, "book.pdf");
        assertEquals(fileOutput.getPath(), form.getPdfFromIRexFolder(dirOutput.getPath()));
        assertTrue(IRexFolder.pages(fileOutput)[1].contains("1 0 0 RG"));

        // With the output folder already there, a second merge writes nothing, so the deleted pdf
        // stays missing.
        fileOutput.delete();
        click("btnMerge");
        assertFalse(fileOutput.exists());
    }

    @Test
    public void mergeInExistingReplacesPdfAndRemovesScribbles() throws Exception {
        chooseFile("btnSource", dir);
        click("rbtMTExisting");
        File filePdf = new File(dir, "book.pdf");
        long nLength = filePdf.length();
        // An irx that cannot be parsed makes the merge fail, and the folder's pdf and scribbles
        // stay as they were.
        IRexFolder.write(new File(dir, "scribble.irx"), "<iLiadScribble>");
        click("btnMerge");
        assertEquals(nLength, filePdf.length());
        assertTrue(new File(dir, "scribble.irx").exists());

        IRexFolder.write(new File(dir, "scribble.irx"), IRexFolder.IRX);
        // With a valid irx the pdf is replaced in place, the scribbles are removed and the
        // manifest is kept. Null keeps the destination that the merge type set.
        merge(null);
        assertTrue(IRexFolder.pages(new File(dir, "book.pdf"))[1].contains("1 0 0 RG"));
        assertFalse(new File(dir, "scribble.irx").exists());
        assertTrue(new File(dir, "manifest.xml").exists());
    }

    @Test
    public void mergeReplaceAllLeavesSinglePdf() throws Exception {
        chooseFile("btnSource", dir);
        click("rbtMTReplaceAll");
        // With an extra file in it, the folder is left as it was.
        IRexFolder.write(new File(dir, "notes.txt"), "kept");
        click("btnMerge");
        assertTrue(new File(dir, "book.pdf").exists() && new File(dir, "scribble.irx").exists());

        new File(dir, "notes.txt").delete();
        // Once only the iRex files remain, the folder is replaced by a single pdf at the same
        // path, which is why dir itself is read as the pdf.
        merge(null);
        assertTrue(dir.isFile());
        assertTrue(IRexFolder.pages(dir)[1].contains("1 0 0 RG"));
    }

    @Test
    public void mergeWithoutSourceOrStartpageDoesNothing() throws Exception {
        File fileOutput = new File(tmp.getRoot(), "out.pdf");
        // The source is still empty, so nothing is written.
        setText("txtDestination", fileOutput.getPath());
        click("btnMerge");
        assertFalse(fileOutput.exists());

        setText("txtSource", dir.getPath());
        // A manifest with two startpage entries is not taken as naming one pdf.
        IRexFolder.write(new File(dir, "manifest.xml"), "<p><startpage>book.pdf</startpage><startpage>book.pdf</startpage></p>");
        click("btnMerge");
        assertFalse(fileOutput.exists());

        // A startpage naming a file that is not there is refused too, and none of the three
        // attempts leaves a dialog open.
        IRexFolder.write(new File(dir, "manifest.xml"), "<p><startpage>none.pdf</startpage></p>");
        click("btnMerge");
        assertFalse(fileOutput.exists());
        for (Window window : Window.getWindows()) {
            assertFalse(window instanceof JDialog && window.isShowing());
        }
    }

    @Test
    public void exitClosesWindowAndClosingEndsProgram() throws Exception {
        assertEquals(WindowConstants.EXIT_ON_CLOSE, form.getDefaultCloseOperation());
        // Exit only disposes the window here; ending the program is left to the frame's close
        // operation.
        click("btnExit");
        assertFalse(form.isDisplayable());
    }

    /** Maps #000000 to red and merges the folder, typing fileOutput as destination unless null. */
    private void merge(File fileOutput) throws Exception {
        setText("txtSource", dir.getPath());
        if (fileOutput != null) {
            setText("txtDestination", fileOutput.getPath());
        }
        // pntMap00 sets the mapping for #000000, as the red strokes on page 1 in the merge tests
        // show.
        chooseColor("pntMap00", Color.RED);
        click("btnMerge");
    }

    private void chooseFile(String strButton, File file) throws Exception {
        answer(dialog -> {
            JFileChooser fc = find(dialog, JFileChooser.class);
            // setSelectedFile followed by approveSelection answers as pressing the chooser's
            // approve button would, closing the dialog with that file.
            fc.setSelectedFile(file);
            fc.approveSelection();
        });
        click(strButton);
    }

    /** Picks the color in the chooser and presses OK, or closes the chooser when color is null. */
    private void chooseColor(String strButton, Color color) throws Exception {
        answer(dialog -> {
            if (color == null) {
                dialog.dispose();
            } else {
                find(dialog, JColorChooser.class).setColor(color);
                dialog.getRootPane().getDefaultButton().doClick();
            }
        });
        click(strButton);
    }

    /** Answers the next dialog that shows, on the event dispatch thread. */
    private void answer(Consumer<JDialog> action) {
        // Polling runs off the event dispatch thread, because that thread sits inside the modal
        // dialog's event loop while the click waits.
        Thread thread = new Thread(() -> {
            while (true) {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        // The action is posted to the event dispatch thread, where the modal
                        // dialog's loop still handles events. The thread ends after the first
                        // dialog it finds.
                        SwingUtilities.invokeLater(() -> action.accept((JDialog) window));
                        return;
                    }
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // As a daemon, the thread cannot keep the JVM alive if no dialog ever shows.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Searches the component tree depth first and returns the first component of that type, or
     * null when there is none.
     */
    private static <T> T find(Container container, Class<T> type) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(String strButton) throws Exception {
        AbstractButton button = get(strButton);
        // invokeAndWait keeps the test waiting until the press, and any modal dialog it opens, has
        // finished.
        SwingUtilities.invokeAndWait(() -> button.doClick());
    }

    private void setText(String strField, String strText) throws Exception {
        JTextField field = get(strField);
        SwingUtilities.invokeAndWait(() -> field.setText(strText));
    }

    private String text(String strField) throws Exception {
        return this.<JTextField>get(strField).getText();
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String strName) throws Exception {
        // Components are reached by their private field names in ScribbleMergeForm, so renaming a
        // field there makes these tests throw NoSuchFieldException.
        Field field = ScribbleMergeForm.class.getDeclaredField(strName);
        field.setAccessible(true);
        // The cast is unchecked, so a wrong type argument fails only where the caller uses the
        // value.
        return (T) field.get(form);
    }
}
