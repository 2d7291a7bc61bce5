/*
 * Deletes any file at the path, has Mustang's pull provider render the invoice under the XRechnung
 * profile, then writes the resulting bytes there.
 */
package dorvilin;

import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;
import org.mustangproject.Invoice;
import org.mustangproject.ZUGFeRD.Profiles;
import org.mustangproject.ZUGFeRD.ZUGFeRD2PullProvider;

/**
 * Erstellt aus den Invoice-Daten ein XRechnung-XML-File und schreibt dieses auf die Datei
 */
public abstract class ZugferdXmlWriter {
    private static final String PROFILE_NAME = "XRECHNUNG";

    /**
     * Lets checked I/O exceptions from the file calls propagate without a throws clause.
     */
    @SneakyThrows
    public static void writeXml(String path, Invoice invoice) {
        Files.deleteIfExists(Path.of(path));
        ZUGFeRD2PullProvider zfProvider = new ZUGFeRD2PullProvider();
        // The profile is set before generateXML so the generated XML follows it.
        zfProvider.setProfile(Profiles.getByName(PROFILE_NAME));
        zfProvider.generateXML(invoice);
        // Returns the bytes produced by the preceding generateXML call.
        final byte[] xml = zfProvider.getXML();
        System.out.println("Writing XML file " + path);
        Files.write(Path.of(path), xml);
    }
}
