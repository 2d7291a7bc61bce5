/*
 * Command-line entry point. Its arguments are the input data file, the status file and an optional
 * encoding. It reads the key/value data, builds the invoice, and then, depending on the Command
 * key, either merges the invoice into an existing PDF or writes XML only. On success the status
 * file receives "OK". On any failure it receives "Error" and the exception is rethrown, so a
 * caller can check either the file or the exit.
 */
package dorvilin;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import org.mustangproject.Invoice;

public class Main {
    private static final String commandKey = "Command";
    private static final String inputPdfKey = "InputPdfFileUrl";
    private static final String outputInvoiceKey = "OutputInvoiceFileUrl";
    private static final String outputPdfKey = "OutputPdfFileUrl";

    private static final String defaultEncoding = "UTF-8";

    public static void main(String[] args) throws Exception {

        // This is null when the jar manifest declares no implementation version.
        String version = Main.class.getPackage().getImplementationVersion();

        System.out.println("MakroHelper " + version);

        if(args.length < 2) {
            throw new Exception("Missing parameters for input and output file paths");
        }

        // Handle both naked paths and file URLs.
        String inputPath = resolvePath(args[0]);
        String outputPath = resolvePath(args[1]);

        // The same encoding is used both to read the input and to write the status file.
        String encoding = (args.length >= 3) ? args[2] : defaultEncoding;


        try {
            System.out.println("Reading invoice data from " + inputPath + " (" + encoding + ")");

            Map data = KeyValueFileReader.readFile(inputPath, encoding);

            System.out.println("Generating invoice");

            Invoice invoice = InvoiceBuilder.buildInvoice(data);

            String command = (String) data.get(commandKey);

            // A missing Command key defaults to PDF generation.
            if("generatePDF".equals(command) || command == null) {
                String inputPdf = (String)data.get(inputPdfKey);

                if(inputPdf == null) {
                    System.out.println("Missing parameter " + inputPdfKey);
                    throw new Exception("Missing parameter " + inputPdfKey);
                }

                inputPdf = resolvePath(inputPdf);

                // OutputInvoiceFileUrl takes precedence, and OutputPdfFileUrl is accepted as a
                // fallback.
                String outputPdf = (String) data.get(outputInvoiceKey);
                if(outputPdf == null) {
                    outputPdf = (String) data.get(outputPdfKey);
                }

                if(outputPdf == null) {
                    System.out.println("Missing parameter " + outputInvoiceKey);
                    throw new Exception("Missing parameter " + outputInvoiceKey);
                }

                outputPdf = resolvePath(outputPdf);

                // Any non-empty ProfileExtended value, even "false", selects the extended profile.
                ZugferdPdfExporter.exportPdf(
                        inputPdf,
                        outputPdf,
                        invoice,
                        !ValueUtils.isNullOrEmpty((String) data.get("ProfileExtended")));
            }
            else if("generateXML".equals(command)) {
                String outputXml = (String) data.get(outputInvoiceKey);
                if(outputXml == null) {
                    System.out.println("Missing parameter " + outputInvoiceKey);
                    throw new Exception("Missing parameter " + outputInvoiceKey);
                }

                outputXml = resolvePath(outputXml);

                ZugferdXmlWriter.writeXml(outputXml, invoice);
            }
            else {
                System.out.println("Unknown command " + command);
                throw new Exception("Unknown command");
            }
        }
        catch(Exception e) {
            e.printStackTrace(System.out);
            // The error status is written before rethrowing. If that write fails, its exception
            // replaces the original one.
            ResultFileWriter.writeStatus(outputPath, false, encoding);

            throw e;
        }

        System.out.println("Writing result to " + outputPath + " (" + encoding + ")");

        ResultFileWriter.writeStatus(outputPath, true, encoding);

        System.out.println("Successfully finished");
    }

    static String resolvePath(String path) throws MalformedURLException, URISyntaxException {
        if(!path.startsWith("file://")) {
            return path;
        }

        URL url = new URI(path).toURL();

        return new File(url.toURI()).getAbsolutePath();
    }
}
