/*
 * Loads an existing PDF, attaches the invoice data with either the EN16931 or the EXTENDED
 * profile, and writes the result to a new file. Any existing output file is deleted first. Every
 * failure is rethrown unchanged through sneakyThrow, so callers receive the original checked
 * exceptions without this method declaring them.
 */
package dorvilin;

import java.nio.file.Files;
import java.nio.file.Path;

import org.mustangproject.Invoice;
import org.mustangproject.ZUGFeRD.ZUGFeRDExporterFromA3;

public abstract class ZugferdPdfExporter {
    private static final String en16931Profile = "EN16931";
    private static final String extendedProfile = "EXTENDED";

    public static void exportPdf(String inputPdf, String outputPdf, Invoice invoice, boolean extended) {
        try {
            // Remove file if it already exists
            Files.deleteIfExists(Path.of(outputPdf));

            try(ZUGFeRDExporterFromA3 ze = new ZUGFeRDExporterFromA3()) {
                System.out.println("Reading PDF file " + inputPdf);
                ze.load(inputPdf);

                ze.setProducer("Musterfirma Rechnungsgenerator");
                ze.setCreator("Erika Muster");

                if (extended) {
                    ze.setProfile(extendedProfile);
                } else {
                    ze.setProfile(en16931Profile);
                }

                ze.setTransaction(invoice);

                System.out.println("Writing PDF file " + outputPdf);
                ze.export(outputPdf);
            }
        }
        catch(Throwable e) {
            // sneakyThrow always throws itself. The extra throw only tells the compiler that this
            // path ends here.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }
}
