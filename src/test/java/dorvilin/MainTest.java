/*
 * Runs Main end to end on the example invoice data and checks the result file, which holds OK or
 * Error, as well as the generated PDF or XML. Each run call writes a fresh input file into the
 * shared temporary directory, so a call sees only the example's fields plus its own lines. The
 * result file is overwritten on every run.
 */
package dorvilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mustangproject.ZUGFeRD.ZUGFeRDImporter;

class MainTest {
    @TempDir
    Path dir;

    private String run(String... lines) throws Exception {
        Path input = dir.resolve("input.txt");
        // The example's data without its command and PDF files, its end marker moved behind the lines that override it
        Files.writeString(input, Files.readString(Path.of("example/invoice.txt"))
                .replaceAll("(?m)^(Command=.*|InputPdfFileUrl=.*|OutputInvoiceFileUrl=.*|\\.)\n", "")
                + String.join("\n", lines) + "\n.\n");
        // Main takes the input file and the result file as its two arguments.
        Main.main(new String[] {input.toString(), dir.resolve("result.txt").toString()});
        return Files.readString(dir.resolve("result.txt"));
    }

    private String pdfXml(Path pdf) throws Exception {
        // Reads back the invoice XML embedded in the PDF, decoded as UTF-8.
        return new String(new ZUGFeRDImporter(pdf.toString()).getRawXML(), StandardCharsets.UTF_8);
    }

    @Test
    void generatePdfEmbedsInvoiceWithChosenProfile() throws Exception {
        Path pdf = dir.resolve("out.pdf");
        assertEquals("OK", run("Command=generatePDF", "InputPdfFileUrl=example/invoice.pdf", "OutputInvoiceFileUrl=" + pdf));
        String xml = pdfXml(pdf);
        assertTrue(xml.contains("<ram:ID>R-2026-001</ram:ID>"));
        assertTrue(xml.contains("<ram:ID>urn:cen.eu:en16931:2017</ram:ID>"));
        // 4 * 95.00 * 1.19 + 25.50 * 1.07
        assertTrue(xml.contains("<ram:GrandTotalAmount>479.49</ram:GrandTotalAmount>"));

        Path extended = dir.resolve("extended.pdf");
        // No Command line is given, yet a PDF is written from a file: URI input to the
        // OutputPdfFileUrl target, and ProfileExtended switches the embedded profile.
        assertEquals("OK", run("InputPdfFileUrl=" + Path.of("example/invoice.pdf").toUri(), "OutputPdfFileUrl=" + extended, "ProfileExtended=1"));
        assertTrue(pdfXml(extended).contains("urn:factur-x.eu:1p0:extended"));

        // A missing input or output PDF replaces the earlier OK with Error
        assertThrows(Exception.class, () -> run("OutputPdfFileUrl=" + pdf));
        assertEquals("Error", Files.readString(dir.resolve("result.txt")));
        // This successful run resets the result to OK, so the Error check below proves that the
        // failing run rewrote it.
        run("InputPdfFileUrl=example/invoice.pdf", "OutputPdfFileUrl=" + pdf);
        assertThrows(Exception.class, () -> run("InputPdfFileUrl=example/invoice.pdf"));
        assertEquals("Error", Files.readString(dir.resolve("result.txt")));
    }

    @Test
    void generateXmlWritesXRechnung() throws Exception {
        Path xmlFile = dir.resolve("out.xml");
        assertEquals("OK", run("Command=generateXML", "OutputInvoiceFileUrl=" + xmlFile));
        String xml = Files.readString(xmlFile);
        assertTrue(xml.contains("urn:xeinkauf.de:kosit:xrechnung_3.0"));
        assertTrue(xml.contains("<ram:ID>R-2026-001</ram:ID>"));
        // 380.00 is the first line's 4 * 95.00, and 25.50 is the second line's net amount.
        assertTrue(xml.contains("<ram:LineTotalAmount>380.00</ram:LineTotalAmount>"));
        assertTrue(xml.contains("<ram:LineTotalAmount>25.50</ram:LineTotalAmount>"));

        // Without an output file, generateXML fails, yet Main has already written Error by the
        // time the exception reaches the caller.
        assertThrows(Exception.class, () -> run("Command=generateXML"));
        assertEquals("Error", Files.readString(dir.resolve("result.txt")));
    }

    @Test
    void unknownCommandWritesError() throws Exception {
        assertThrows(Exception.class, () -> run("Command=generateFoo"));
        assertEquals("Error", Files.readString(dir.resolve("result.txt")));
    }
}
