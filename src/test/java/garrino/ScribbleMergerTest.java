/*
 * Runs ScribbleMerger on the folder IRexFolder makes and reads the written pdf back as raw page
 * content. It checks the drawing operators for scaling and color, and checks that a failed merge
 * prints its cause and writes nothing.
 */
package garrino;

import static org.junit.Assert.*;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScribbleMergerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void strokeIsScaledToItsPageAndUnmappedColorDrawnAsWritten() throws Exception {
        File dir = IRexFolder.make(tmp.getRoot());
        File fileOutput = new File(tmp.getRoot(), "out.pdf");
        HashMap<String, Color> mapColors = new HashMap<String, Color>();
        // Only #000000 is mapped, to blue, so page 3's stroke takes the unmapped path.
        mapColors.put("#000000", Color.BLUE);

        new ScribbleMerger(new File(dir, "book.pdf").getPath(), new File(dir, "scribble.irx").getPath())
                .Merge(fileOutput.getPath(), mapColors, false);

        String[] strPages = IRexFolder.pages(fileOutput);
        assertEquals("3", strPages[0]);
        // 768 x 1024 pixels onto 384 x 512 points: x and the pen size halve, y counts from the top.
        assertTrue(strPages[1], strPages[1].contains("0 0 1 RG\n1.5 w\n50 452 m\n70 432 l\n100 422 l\nS"));
        // Page 2 has no strokes, so no stroke color is set on it.
        assertFalse(strPages[2].contains(" RG"));
        // On page 3, point 384,512 becomes 192, 512 − 256 = 256, and point 400,600 becomes 200,
        // 512 − 300 = 212. Pen size 2 halves to 1, and the unmapped #555555 is 85 / 255 per
        // channel.
        assertTrue(strPages[3], strPages[3].contains("0.33333 0.33333 0.33333 RG\n1 w\n192 256 m\n200 212 l\nS"));
    }

    @Test
    public void missingInputIsPrintedAndWritesNoOutput() throws Exception {
        File dir = IRexFolder.make(tmp.getRoot());
        File fileOutput = new File(tmp.getRoot(), "out.pdf");
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream errBefore = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            new ScribbleMerger(new File(dir, "book.pdf").getPath(), new File(dir, "none.irx").getPath())
                    .Merge(fileOutput.getPath(), new HashMap<String, Color>(), false);
        } finally {
            System.setErr(errBefore);
        }
        // The irx is parsed before the output stream is opened, so a missing irx leaves no file,
        // and the printed exception names the path.
        assertFalse(fileOutput.exists());
        assertTrue(err.toString().contains("none.irx"));
    }
}
