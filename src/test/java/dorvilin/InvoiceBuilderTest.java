/*
 * Checks how InvoiceBuilder turns a flat map of string fields into a Mustang Invoice: country and
 * tax-ID mapping, unit codes, tax rules, payment terms, correction references and parse errors.
 * Each test starts from the same minimal one-item map built by data, overrides only the keys it
 * tests, and reads results back through the first item.
 */
package dorvilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mustangproject.Invoice;
import org.mustangproject.Item;
import org.mustangproject.Product;
import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentTerms;

class InvoiceBuilderTest {
    /**
     * Map.of is immutable, so the defaults are copied into a HashMap. The arguments are then
     * applied as key, value pairs, so a later pair replaces a default, and an odd count fails on
     * keyValues[i + 1].
     */
    private static Map<String, String> data(String... keyValues) {
        Map<String, String> data = new HashMap<>(Map.of("InvoiceNumber", "T-1", "InvoiceDate", "2026-12-01",
                "InvoiceDeliveryDate", "2026-11-30", "ItemName0", "Beratung", "ItemUnit0", "Stunde (HUR)",
                "ItemBasePrice0", "95,50", "ItemTaxRate0", ""));
        for(int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return data;
    }

    /**
     * data defines only item 0, so the first entry is cast to Item to reach its Product.
     */
    private static Product product(Invoice invoice) {
        return ((Item) invoice.getZFItems()[0]).getProduct();
    }

    @Test
    void parsesCountriesTaxIdsAndUnits() {
        // A German name, an English name with spaces around it, or a lower-case code all map to a
        // code; an unknown name yields null.
        assertEquals("DE", InvoiceBuilder.toCountryCode("Deutschland"));
        assertEquals("AT", InvoiceBuilder.toCountryCode(" Austria "));
        assertEquals("FR", InvoiceBuilder.toCountryCode("fr"));
        assertNull(InvoiceBuilder.toCountryCode("Atlantis"));

        Invoice invoice = InvoiceBuilder.buildInvoice(data("SenderVatId", "DE123456789", "RecipientVatId", "12/345/67890"));
        assertEquals("DE123456789", invoice.getSender().getVATID());
        // A slashed number without a country prefix becomes a tax ID, not a VAT ID.
        assertNull(invoice.getRecipient().getVATID());
        assertEquals("12/345/67890", invoice.getRecipient().getTaxID());

        assertEquals("HUR", product(invoice).getUnit());
        // Only a bracketed code is taken from the unit, as "Stunde (HUR)" gave HUR above; no
        // brackets, or a four-letter code, gives an empty string.
        assertEquals("", InvoiceBuilder.extractBracketedCode("Stück"));
        assertEquals("", InvoiceBuilder.extractBracketedCode("Stück (ABCD)"));
    }

    @Test
    void appliesTaxRules() {
        Invoice invoice = InvoiceBuilder.buildInvoice(data());
        // compareTo ignores scale, so 19 matches 19.00. The empty default ItemTaxRate0 becomes 19
        // percent, and "95,50" with a decimal comma becomes 95.5.
        assertEquals(0, new BigDecimal("19").compareTo(product(invoice).getVATPercent()));
        assertEquals(0, new BigDecimal("95.5").compareTo(((Item) invoice.getZFItems()[0]).getPrice()));

        String note = "Gemäß § 19 UStG wird keine Umsatzsteuer berechnet.";
        Product exempt = product(InvoiceBuilder.buildInvoice(data("InvoiceKleinunternehmer", "true", "InvoiceTaxNote", note)));
        // The Kleinunternehmer flag gives category E at zero percent, with the note as the
        // exemption reason.
        assertEquals("E", exempt.getTaxCategoryCode());
        assertEquals(0, BigDecimal.ZERO.compareTo(exempt.getVATPercent()));
        assertEquals(note, exempt.getTaxExemptionReason());

        invoice = InvoiceBuilder.buildInvoice(data("InvoiceReverseCharge", "true", "InvoiceTaxNote", "Steuerschuldnerschaft des Leistungsempfängers"));
        assertEquals("AE", product(invoice).getTaxCategoryCode());
        // Under reverse charge the tax note becomes the invoice's first note.
        assertEquals("Steuerschuldnerschaft des Leistungsempfängers", invoice.getNotesWithSubjectCode().get(0).getContent());
    }

    @Test
    void appliesPaymentTermsAndCorrection() {
        Invoice invoice = InvoiceBuilder.buildInvoice(data("InvoicePaymentTerms0.Description", "2 % Skonto",
                "InvoicePaymentTerms0.DueDate", "2026-12-08", "InvoicePaymentTerms0.DiscountPercent", "0,02",
                "InvoiceDueDate", "2026-12-15", "InvoiceCorrection", "true",
                "OriginalInvoiceNumber", "T-0", "OriginalInvoiceDate", "2026-11-01"));
        IZUGFeRDPaymentTerms[] terms = invoice.getExtendedPaymentTerms();
        // One term from the InvoicePaymentTerms0 keys plus one built from InvoiceDueDate makes
        // two. The fraction "0,02" is stored as 2 percent, and 2026-12-15 appears in the text as
        // 15.12.2026.
        assertEquals(2, terms.length);
        assertEquals(0, new BigDecimal("2").compareTo(terms[0].getDiscountTerms().getCalculationPercentage()));
        assertEquals("Bitte bis zum 15.12.2026 überweisen.", terms[1].getDescription());
        assertEquals(ValueUtils.toUtilDate(ValueUtils.parseLocalDate("2026-12-15")), terms[1].getDueDate());

        assertEquals("T-0", invoice.getInvoiceReferencedDocumentID());
        assertEquals(ValueUtils.toUtilDate(ValueUtils.parseLocalDate("2026-11-01")), invoice.getInvoiceReferencedIssueDate());
    }

    @Test
    void namesTheFieldThatFailsToParse() {
        // The dotted date is rejected just like the worded price, and each message must name its
        // key.
        RuntimeException date = assertThrows(RuntimeException.class, () -> InvoiceBuilder.buildInvoice(data("InvoiceDate", "01.12.2026")));
        assertTrue(date.getMessage().contains("InvoiceDate"));
        RuntimeException number = assertThrows(RuntimeException.class, () -> InvoiceBuilder.buildInvoice(data("ItemBasePrice0", "zehn")));
        assertTrue(number.getMessage().contains("ItemBasePrice0"));
    }
}
