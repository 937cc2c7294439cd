package garrino;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Makes the iRex pdf-directory that the tests read: book.pdf holding a three-page pdf of 384 x 512
 * points (half the irx's 768 x 1024 pixels), its manifest.xml, and a scribble.irx with a #000000
 * stroke on page 1 and a #555555 stroke on page 3.
 */
class IRexFolder {

    static final String IRX = "<iLiadScribble><version>1</version><pages>"
            + "<page id=\"1\" backgroundcolor=\"#FFFFFF\"><height>1024</height><width>768</width><strokes>"
            + "<stroke color=\"#000000\" pensize=\"3\" linestyle=\"solid\" layer=\"0\">"
            + "<points>100,120,0;140,160,0;200,180,0</points></stroke></strokes></page>"
            + "<page id=\"2\"><height>1024</height><width>768</width><strokes/></page>"
            + "<page id=\"3\"><height>1024</height><width>768</width><strokes>"
            + "<stroke color=\"#555555\" pensize=\"2\"><points>384 512 0\n400 600 0</points></stroke>"
            + "</strokes></page></pages></iLiadScribble>";

    static File make(File dirParent) throws Exception {
        File dir = new File(dirParent, "book.pdf");
        dir.mkdirs();
        Document document = new Document(new Rectangle(384, 512));
        PdfWriter.getInstance(document, new FileOutputStream(new File(dir, "book.pdf")));
        document.open();
        for (int i = 1; i <= 3; i++) {
            document.add(new Paragraph("page " + i));
            document.newPage();
        }
        document.close();
        write(new File(dir, "manifest.xml"), "<package><startpage>book.pdf</startpage></package>");
        write(new File(dir, "scribble.irx"), IRX);
        return dir;
    }

    static void write(File file, String strText) throws Exception {
        Files.write(file.toPath(), strText.getBytes("UTF-8"));
    }

    /** Returns the pdf's page count followed by the content of each page, one string a page. */
    static String[] pages(File filePdf) throws Exception {
        PdfReader reader = new PdfReader(filePdf.getAbsolutePath());
        String[] strPages = new String[reader.getNumberOfPages() + 1];
        strPages[0] = String.valueOf(reader.getNumberOfPages());
        for (int i = 1; i < strPages.length; i++) {
            strPages[i] = new String(reader.getPageContent(i), "ISO-8859-1");
        }
        reader.close();
        return strPages;
    }
}
