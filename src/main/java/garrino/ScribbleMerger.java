package garrino;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

/**
 * Draws the strokes of an iRex scribble.irx over the pages of its pdf. Each page of the irx gives
 * its size in screen pixels, with the origin top left and y downwards, and is scaled to the pdf page.
 */
public class ScribbleMerger {

    private String strPdfSource;
    private String strXmlSource;

    public ScribbleMerger(String strPdfSource, String strXmlSource) {
        this.strPdfSource = strPdfSource;
        this.strXmlSource = strXmlSource;
    }

    /**
     * Writes the pdf with every stroke drawn as a line through its points to strOutput. A stroke's
     * color is looked up upper-case in mapColors; a color that is not in the map is drawn as
     * written. With bScribblesOnly only the pages with strokes are written, each with its page
     * number in the source pdf. Failures are printed, and the result is false.
     */
    public boolean Merge(String strOutput, HashMap<String, Color> mapColors, boolean bScribblesOnly) {
        try {
            PdfReader reader = new PdfReader(strPdfSource);
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(strXmlSource));
            NodeList nlstPages = doc.getElementsByTagName("page");

            List<Integer> lstScribbled = new ArrayList<Integer>();
            for (int i = 0; i < nlstPages.getLength(); i++) {
                Element elemPage = (Element) nlstPages.item(i);
                if (elemPage.getElementsByTagName("stroke").getLength() > 0) {
                    lstScribbled.add(Integer.parseInt(elemPage.getAttribute("id").trim()));
                }
            }
            Collections.sort(lstScribbled);
            if (bScribblesOnly) {
                // After this the reader numbers its pages 1..n in the order of lstScribbled.
                reader.selectPages(lstScribbled);
            }

            PdfStamper stamper = new PdfStamper(reader, new FileOutputStream(strOutput));
            BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.WINANSI, false);
            for (int i = 0; i < nlstPages.getLength(); i++) {
                Element elemPage = (Element) nlstPages.item(i);
                NodeList nlstStrokes = elemPage.getElementsByTagName("stroke");
                if (nlstStrokes.getLength() == 0) {
                    continue;
                }
                int nSourcePage = Integer.parseInt(elemPage.getAttribute("id").trim());
                int nPage = bScribblesOnly ? lstScribbled.indexOf(nSourcePage) + 1 : nSourcePage;
                Rectangle rectPage = reader.getPageSizeWithRotation(nPage);
                float fScaleX = rectPage.getWidth() / getFloat(elemPage, "width");
                float fScaleY = rectPage.getHeight() / getFloat(elemPage, "height");
                PdfContentByte cb = stamper.getOverContent(nPage);

                if (bScribblesOnly) {
                    cb.beginText();
                    cb.setFontAndSize(font, 8);
                    cb.showTextAligned(PdfContentByte.ALIGN_LEFT, String.valueOf(nSourcePage),
                            rectPage.getLeft() + 10, rectPage.getBottom() + 10, 0);
                    cb.endText();
                }

                for (int j = 0; j < nlstStrokes.getLength(); j++) {
                    Element elemStroke = (Element) nlstStrokes.item(j);
                    String strColor = elemStroke.getAttribute("color").trim().toUpperCase();
                    Color color = mapColors.get(strColor);
                    if (color == null) {
                        color = Color.decode(strColor);
                    }
                    cb.setColorStroke(color);
                    cb.setLineWidth(Float.parseFloat(elemStroke.getAttribute("pensize").trim()) * fScaleX);

                    // The points are x, y and pressure, in threes. The pressure is not drawn.
                    String[] strPoints = elemStroke.getElementsByTagName("points").item(0)
                            .getTextContent().trim().split("[,;\\s]+");
                    for (int k = 0; k + 1 < strPoints.length; k += 3) {
                        float x = rectPage.getLeft() + Float.parseFloat(strPoints[k]) * fScaleX;
                        float y = rectPage.getTop() - Float.parseFloat(strPoints[k + 1]) * fScaleY;
                        if (k == 0) {
                            cb.moveTo(x, y);
                        } else {
                            cb.lineTo(x, y);
                        }
                    }
                    cb.stroke();
                }
            }
            stamper.close();
            reader.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the number in the first child element of that name, such as a page's width.
     */
    private float getFloat(Element elem, String strName) {
        return Float.parseFloat(elem.getElementsByTagName(strName).item(0).getTextContent().trim());
    }
}
