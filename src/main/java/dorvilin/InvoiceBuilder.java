/*
 * Turns a flat map of string fields into a Mustang `Invoice`. `buildInvoice` reads the
 * small-business, reverse-charge and correction flags and the tax note once. It then runs a fixed
 * series of static steps, and each step reads its own keys and changes the same `Invoice`.
 * Repeated entries (items, charges, payment terms, attachments) use numbered keys scanned over a
 * fixed index range, so gaps between indices are skipped. The helpers at the end parse numbers and
 * ISO dates, map country names to codes and extract unit codes. Failed parses become
 * RuntimeExceptions that name the field.
 */
package dorvilin;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.mustangproject.Allowance;
import org.mustangproject.BankDetails;
import org.mustangproject.Charge;
import org.mustangproject.Contact;
import org.mustangproject.DirectDebit;
import org.mustangproject.FileAttachment;
import org.mustangproject.Invoice;
import org.mustangproject.Item;
import org.mustangproject.LegalOrganisation;
import org.mustangproject.Product;
import org.mustangproject.SchemedID;
import org.mustangproject.TradeParty;

public abstract class InvoiceBuilder {
    /**
     * Already a percent (19.0), while rates read from the map are fractions that get multiplied by
     * 100. Used for items, charges and the discount when their tax rate key is missing or empty.
     */
    private static final double defaultTaxRate = 19.0;

    /**
     * Every value read from the map is cast to String, so a value of any other type fails with a
     * ClassCastException. Later steps only add to or set fields on the one Invoice, so each step
     * sees what the earlier ones wrote.
     */
    public static Invoice buildInvoice(Map data) {
        // Boolean.parseBoolean is true only for "true" in any letter case, so an absent or
        // misspelled flag counts as off.
        boolean kleinunternehmer = Boolean.parseBoolean((String)data.get("InvoiceKleinunternehmer"));
        boolean reverseCharge = Boolean.parseBoolean((String)data.get("InvoiceReverseCharge"));
        boolean correction = Boolean.parseBoolean((String)data.get("InvoiceCorrection"));

        // The same note serves three purposes: a header tax note under reverse charge, the sender
        // description for small businesses, and each item's exemption reason for small businesses.
        // It may be null.
        String taxNote = (String) data.get("InvoiceTaxNote");

        Invoice invoice = new Invoice();

        // Rechnungsnummer, Rechnungsdatum
        // Rechnungsmetadaten
        // Lieferdatum
        applyHeader(invoice, data, reverseCharge, correction, taxNote);

        // Absender
        applySender(invoice, data, kleinunternehmer, taxNote);

        // Empfänger
        applyRecipient(invoice, data);

        // Positionen
        addItems(invoice, data, kleinunternehmer, reverseCharge, taxNote);

        // Zuschläge
        addCharges(invoice, data, reverseCharge);

        // (Prozentuale) Rabatte
        addDiscount(invoice, data, reverseCharge);

        // Fälligkeitsdatum, Zahlungskonditionen
        applyPaymentTerms(invoice, data);

        // PrepaidAmount
        applyPrepaidAmount(invoice, data);

        // Attachments
        embedAttachments(invoice, data);

        return invoice;
    }

    // Rechnungsnummer, Rechnungsdatum
    // Rechnungsmetadaten
    // Lieferdatum
    static void applyHeader(Invoice invoice, Map data, boolean reverseCharge, boolean correction, String taxNote) {
        // Both the issue date and InvoiceDeliveryDate are mandatory in effect. readDate fails on a
        // missing or non-ISO value, so the whole build aborts.
        invoice.setNumber((String)data.get("InvoiceNumber"));
        invoice.setIssueDate(readUtilDate(data, "InvoiceDate"));

        // A non-empty second delivery date turns the two dates into a delivery period; otherwise
        // the single delivery date is used.
        if(!ValueUtils.isNullOrEmpty((String) data.get("InvoiceDeliveryDate2"))) {
            invoice.setDetailedDeliveryPeriod(readUtilDate(data, "InvoiceDeliveryDate"), readUtilDate(data, "InvoiceDeliveryDate2"));
        }
        else {
            invoice.setDeliveryDate(readUtilDate(data, "InvoiceDeliveryDate"));
        }

        // The note is added to the header only for reverse charge; the small-business case places
        // it on the sender and the items instead.
        if (reverseCharge && !ValueUtils.isNullOrEmpty(taxNote)) {
            invoice.addTaxNote(taxNote);
        }

        // Rechnungsmetadaten für Rechnungskorrekturen
        if(correction) {
            // The original number may be null and is passed on as it is, but the original date
            // must parse, or the build fails.
            String originalInvoiceNumber = (String)data.get("OriginalInvoiceNumber");
            Date originalInvoiceDate = readUtilDate(data, "OriginalInvoiceDate");

            invoice.setCorrection(originalInvoiceNumber);
            invoice.setInvoiceReferencedIssueDate(originalInvoiceDate);
        }

        // Projektkennung, Projektname
        String projectId = (String)data.get("ProjectId");
        // A project name is only read when a project id is present, so a name on its own is
        // dropped.
        if(!ValueUtils.isNullOrEmpty(projectId)) {
            invoice.setSpecifiedProcuringProjectID(projectId);

            String projectName = (String)data.get("ProjectName");
            if(!ValueUtils.isNullOrEmpty(projectName)) {
                invoice.setSpecifiedProcuringProjectName(projectName);
            }
        }
    }

    // Absender
    static void applySender(Invoice invoice, Map data, boolean kleinunternehmer, String taxNote) {
        // Builds the seller party from the Sender* keys. Optional parts such as bank details,
        // direct debit and contact are only added when their required values are non-empty.
        TradeParty sender = new TradeParty();

        sender.setName((String)data.get("SenderName"));

        String senderBusinessName = (String) data.get("SenderBusinessName");
        if(!ValueUtils.isNullOrEmpty(senderBusinessName)) {
            // The legal organisation carries only the registered name, with no scheme identifier.
            sender.setLegalOrganisation(new LegalOrganisation((SchemedID) null, senderBusinessName));
        }

        sender.setStreet((String)data.get("SenderStreet"));

        // Stellt einen Zusatz, der in eine zusätzliche Zeile geschrieben wird (z.B. Gebäude, Etage)
        String senderStreet2 = (String) data.get("SenderStreet2");
        if(!ValueUtils.isNullOrEmpty(senderStreet2)) {
            sender.setAdditionalAddress(senderStreet2);
        }

        // Stellt einen Zusatz in derselben Zeile bereit (z.B. c/o ...)
        String senderAdditional = (String) data.get("SenderAdditional");
        if(!ValueUtils.isNullOrEmpty(senderAdditional)) {
            sender.setAdditionalAddressExtension(senderAdditional);
        }

        sender.setZIP((String)data.get("SenderZip"));
        sender.setLocation((String)data.get("SenderLocation"));
        // Accepts either a two-letter code or a German or English country name; a name that cannot
        // be resolved leaves the country null.
        sender.setCountry(toCountryCode((String)data.get("SenderCountry")));

        String senderVatId = (String) data.get("SenderVatId");
        String senderTaxId = (String) data.get("SenderTaxId");

        // Example: "DE123456789" matches isVatId and becomes the VAT ID. "12/345/67890" does not
        // match, so it is stored as the tax ID when SenderTaxId is empty. If SenderTaxId is set, a
        // non-matching SenderVatId is dropped entirely.
        if(isVatId(senderVatId)) {
            sender.addVATID(senderVatId);
        }

        if(!ValueUtils.isNullOrEmpty(senderTaxId)) {
            sender.addTaxID(senderTaxId);
        }
        else if(!ValueUtils.isNullOrEmpty(senderVatId) && !isVatId(senderVatId)) {
            // Befülle Tax ID mit VAT ID wenn die VAT ID eindeutig keine VAT ID ist (ISO 3166-1 alpha-2 prefix)
            sender.addTaxID(senderVatId);
        }

        if(kleinunternehmer) {
            sender.setDescription(taxNote);
        }

        String senderIban = (String) data.get("SenderIBAN");
        String senderBic = (String) data.get("SenderBIC");

        // Bank details need an IBAN; the BIC is optional, and the account name falls back to
        // SenderName.
        if(!ValueUtils.isNullOrEmpty(senderIban)) {
            BankDetails bank = new BankDetails();
            bank.setIBAN(senderIban);
            if(!ValueUtils.isNullOrEmpty(senderBic)) {
                bank.setBIC(senderBic);
            }

            String senderBankAccountName = (String)data.get("SenderBankAccountName");
            if(ValueUtils.isNullOrEmpty(senderBankAccountName)) {
                senderBankAccountName = (String)data.get("SenderName");
            }

            bank.setAccountName(senderBankAccountName);

            sender.addBankDetails(bank);
        }

        String directDebitIban = (String)data.get("DirectDebitIBAN");
        String directDebitMandate = (String)data.get("DirectDebitMandate");
        String directDebitCreditorReferenceId = (String)data.get("DirectDebitCreditorReferenceID");

        // All three direct debit values must be present; if any is missing, nothing is set,
        // including the creditor reference on the invoice.
        if(!ValueUtils.isNullOrEmpty(directDebitIban) && !ValueUtils.isNullOrEmpty(directDebitMandate) && !ValueUtils.isNullOrEmpty(directDebitCreditorReferenceId)) {
            DirectDebit directDebit = new DirectDebit(directDebitIban, directDebitMandate);
            sender.addDebitDetails(directDebit);

            invoice.setCreditorReferenceID(directDebitCreditorReferenceId);
        }

        String senderContactName = (String)data.get("SenderContactName");
        String senderContactPhone = (String)data.get("SenderContactPhone");
        String senderContactEmail = (String)data.get("SenderContactEmail");
        // A contact is created if any one of name, phone or email is present; the missing parts
        // are passed as null.
        if(!ValueUtils.isNullOrEmpty(senderContactName) || !ValueUtils.isNullOrEmpty(senderContactPhone) || !ValueUtils.isNullOrEmpty(senderContactEmail)) {
            sender.setContact(new Contact(senderContactName, senderContactPhone, senderContactEmail));
        }

        if(!ValueUtils.isNullOrEmpty(senderContactEmail)) {
            // The email is additionally registered as the party's electronic address under scheme
            // "EM".
            sender.addUriUniversalCommunicationID(new SchemedID("EM", senderContactEmail));
        }

        sender.setID((String) data.get("SenderId"));

        invoice.setSender(sender);
    }

    // Empfänger
    static void applyRecipient(Invoice invoice, Map data) {
        // Mirrors applySender for the buyer, but without bank, direct debit or tax note handling;
        // the contact is built only from an email.
        TradeParty recipient = new TradeParty();

        recipient.setName((String)data.get("RecipientName"));

        String recipientBusinessName = (String)data.get("RecipientBusinessName");
        if(!ValueUtils.isNullOrEmpty(recipientBusinessName)) {
            recipient.setLegalOrganisation(new LegalOrganisation((SchemedID) null, recipientBusinessName));
        }

        recipient.setStreet((String)data.get("RecipientStreet"));

        // Stellt einen Zusatz, der in eine zusätzliche Zeile geschrieben wird (z.B. Gebäude, Etage)
        String recipientStreet2 = (String)data.get("RecipientStreet2");
        if(!ValueUtils.isNullOrEmpty(recipientStreet2)) {
            recipient.setAdditionalAddress(recipientStreet2);
        }

        // Stellt einen Zusatz in derselben Zeile bereit (z.B. c/o ...)
        String recipientAdditional = (String)data.get("RecipientAdditional");
        if(!ValueUtils.isNullOrEmpty(recipientAdditional)) {
            recipient.setAdditionalAddressExtension(recipientAdditional);
        }

        recipient.setZIP((String)data.get("RecipientZip"));
        recipient.setLocation((String)data.get("RecipientLocation"));
        recipient.setCountry(toCountryCode((String)data.get("RecipientCountry")));

        String recipientVatId = (String)data.get("RecipientVatId");
        String recipientTaxId = (String)data.get("RecipientTaxId");

        if(isVatId(recipientVatId)) {
            recipient.addVATID(recipientVatId);
        }

        if(!ValueUtils.isNullOrEmpty(recipientTaxId)) {
            recipient.addTaxID(recipientTaxId);
        }
        else if(!ValueUtils.isNullOrEmpty(recipientVatId) && !isVatId(recipientVatId)) {
            // Befülle Tax ID mit VAT ID wenn die VAT ID eindeutig keine VAT ID ist (ISO 3166-1 alpha-2 prefix)
            recipient.addTaxID(recipientVatId);
        }

        // Unlike the optional fields, the id, like the name, street, ZIP and location, is set even
        // when null.
        recipient.setID((String)data.get("RecipientId"));

        String recipientContactEmail = (String)data.get("RecipientContactEmail");
        if(!ValueUtils.isNullOrEmpty(recipientContactEmail)) {
            recipient.setContact(new Contact(null, null, recipientContactEmail));
            recipient.addUriUniversalCommunicationID(new SchemedID("EM", recipientContactEmail));
        }

        invoice.setRecipient(recipient);

        // Leitweg-ID
        invoice.setReferenceNumber((String)data.get("RecipientLeitwegId"));

        String recipientOrderId = (String)data.get("RecipientOrderId");
        if(!ValueUtils.isNullOrEmpty(recipientOrderId)) {
            invoice.setBuyerOrderReferencedDocumentID(recipientOrderId);
        }

        // Lieferort
        TradeParty deliveryAddress = new TradeParty();
        deliveryAddress.setZIP(recipient.getZIP());
        deliveryAddress.setLocation(recipient.getLocation());
        deliveryAddress.setCountry(recipient.getCountry());
        invoice.setDeliveryAddress(deliveryAddress);
    }

    // Positionen
    static void addItems(Invoice invoice, Map data, boolean kleinunternehmer, boolean reverseCharge, String taxNote) {
        // Scans indices 0 to 99; an index only counts when the name, unit and base price keys
        // exist. A key that exists with an empty value still counts, and an empty base price then
        // fails in readNumber.
        for(int i = 0; i < 100; i++) {
            String itemNameKey = "ItemName" + i;
            String itemDescriptionKey = "ItemDescription" + i;
            String itemQuantityKey = "ItemQuantity" + i;
            String itemUnitKey = "ItemUnit" + i;
            String itemBasePriceKey = "ItemBasePrice" + i;
            String itemDiscountKey = "ItemDiscount" + i;
            String itemDiscountReasonKey = "ItemDiscountReason" + i;
            String itemTaxRateKey = "ItemTaxRate" + i;

            // Skip incomplete items
            if(!data.containsKey(itemNameKey) || !data.containsKey(itemUnitKey) || !data.containsKey(itemBasePriceKey)) {
                continue;
            }

            String name = (String)data.get(itemNameKey);
            String description = (String)data.get(itemDescriptionKey);
            // "Std (HUR)" yields "HUR"; a unit without a 2–3 character code in brackets yields "".
            String quantityUnit = extractBracketedCode((String)data.get(itemUnitKey));
            double basePrice = readNumber(data, itemBasePriceKey);
            Double discount = readOptionalNumber(data, itemDiscountKey);
            String discountReason = (String)data.get(itemDiscountReasonKey);

            double taxPercent = defaultTaxRate;
            if(!ValueUtils.isNullOrEmpty((String)data.get(itemTaxRateKey))) {
                // Rates are stored as fractions: "0,25" becomes 25 percent.
                taxPercent = readNumber(data, itemTaxRateKey) * 100.0;
            }

            Product product = new Product(name, description, quantityUnit, new BigDecimal(taxPercent));
            if(reverseCharge) {
                product.setReverseCharge();
                product.setTaxExemptionReason("Reverse charge");
            }

            // Runs after the reverse-charge block, so when both flags are set, the zero VAT,
            // category "E" and the tax note as exemption reason overwrite the reverse-charge
            // reason.
            if(kleinunternehmer) {
                product.setVATPercent(BigDecimal.ZERO);
                product.setTaxCategoryCode("E");

                product.setTaxExemptionReason(taxNote);
            }

            // Defaults to 1 only when the key is absent; a present but empty quantity fails
            // parsing.
            double quantity = 1.0;
            if(data.containsKey(itemQuantityKey)) {
                quantity = readNumber(data, itemQuantityKey);
            }

            Item item = new Item(product, new BigDecimal(basePrice), new BigDecimal(quantity));

            if(discount != null) {
                Allowance allowance = new Allowance();
                // The item discount is also a fraction: "0,5" gives a 50 percent allowance on this
                // item.
                allowance.setPercent(new BigDecimal(discount * 100.0));
                allowance.setReason(discountReason);
                item.addAllowance(allowance);
            }

            invoice.addItem(item);
        }
    }

    // Zuschläge
    static void addCharges(Invoice invoice, Map data, boolean reverseCharge) {
        // Scans charge indices 0 to 9; each one needs both the reason and percent keys. The
        // percent is a fraction scaled by 100, like the item values.
        for(int i = 0; i < 10; i++) {
            String surchargeReasonKey = "ChargeReason" + i;
            String surchargePercentKey = "ChargePercent" + i;
            String surchargeTaxRateKey = "ChargeTaxRate" + i;

            // Skip incomplete charges
            if(!data.containsKey(surchargeReasonKey) || !data.containsKey(surchargePercentKey)) {
                continue;
            }

            String reason = (String)data.get(surchargeReasonKey);
            double percent = readNumber(data, surchargePercentKey) * 100.0;

            double taxPercent = defaultTaxRate;
            if(!ValueUtils.isNullOrEmpty((String)data.get(surchargeTaxRateKey))) {
                taxPercent = readNumber(data, surchargeTaxRateKey) * 100.0;
            }

            Charge charge = new Charge();
            charge.setPercent(new BigDecimal(percent));
            charge.setReason(reason);

            // Under reverse charge the charge gets category code "AE" and no tax percent;
            // otherwise it gets the read or default tax percent.
            if(reverseCharge) {
                charge.setCategoryCode("AE");
            }
            else {
                charge.setTaxPercent(new BigDecimal(taxPercent));
            }

            invoice.addCharge(charge);
        }
    }

    // (Prozentuale) Rabatte
    static void addDiscount(Invoice invoice, Map data, boolean reverseCharge) {
        // A single document-level percentage discount, applied only when DiscountPercent exists.
        // It follows the same fraction and reverse-charge rules as addCharges.
        String discountPercentKey = "DiscountPercent";
        String discountReasonKey = "DiscountReason";
        String discountTaxRateKey = "DiscountTaxRate";

        if(!data.containsKey(discountPercentKey)) {
            return;
        }

        double percent = readNumber(data, discountPercentKey) * 100.0;
        String reason = (String)data.get(discountReasonKey);

        double taxPercent = defaultTaxRate;
        if(!ValueUtils.isNullOrEmpty((String)data.get(discountTaxRateKey))) {
            taxPercent = readNumber(data, discountTaxRateKey) * 100.0;
        }

        Allowance allowance = new Allowance();
        allowance.setPercent(new BigDecimal(percent));
        allowance.setReason(reason);

        if(reverseCharge) {
            allowance.setCategoryCode("AE");
        }
        else {
            allowance.setTaxPercent(new BigDecimal(taxPercent));
        }

        invoice.addAllowance(allowance);
    }

    // Fälligkeitsdatum, Zahlungskonditionen
    static void applyPaymentTerms(Invoice invoice, Map data) {
        // Zahlungskonditionen
        List<PaymentTerms> paymentTerms = readPaymentTerms(data);

        // With structured terms, a due date is appended as an extra term whose text is formatted
        // as a medium German date; without terms, the due date is set directly on the invoice.
        if(!paymentTerms.isEmpty()) {
            if(!ValueUtils.isNullOrEmpty((String)data.get("InvoiceDueDate"))) {
                LocalDate dueDate = readDate(data, "InvoiceDueDate");
                String dueDateDescription = "Bitte bis zum " + dueDate.format(DateTimeFormatter
                        .ofLocalizedDate(FormatStyle.MEDIUM)
                        .withLocale(Locale.GERMANY)) + " überweisen.";
                Date dueDateUtil = ValueUtils.toUtilDate(dueDate);
                paymentTerms.add(new PaymentTerms(dueDateDescription, dueDateUtil, null));
            }

            // The extended terms replace the plain due date path, so setDueDate is never called
            // when any numbered term exists.
            invoice.setExtendedPaymentTerms(paymentTerms.toArray(new PaymentTerms[0]));
        }
        else {
            if(!ValueUtils.isNullOrEmpty((String)data.get("InvoiceDueDate"))) {
                invoice.setDueDate(readUtilDate(data, "InvoiceDueDate"));
            }
        }
    }

    /**
     * Scans indices 0 to 9; a term needs both the description and due date keys. The optional
     * discount percent is a fraction ("0,5" becomes 50), and a missing key leaves the discount
     * terms null.
     */
    static List<PaymentTerms> readPaymentTerms(Map data) {
        List<PaymentTerms> paymentTerms = new ArrayList<>();

        for(int i = 0; i < 10; i++) {
            String descriptionKey = "InvoicePaymentTerms" + i + ".Description";
            String dueDateKey = "InvoicePaymentTerms" + i + ".DueDate";
            String discountPercentKey = "InvoicePaymentTerms" + i + ".DiscountPercent";

            if(!data.containsKey(descriptionKey) || !data.containsKey(dueDateKey)) {
                continue;
            }

            PaymentDiscountTerms paymentDiscountTerms = null;
            if(data.containsKey(discountPercentKey)) {
                double discountPercent = readNumber(data, discountPercentKey) * 100.0;
                paymentDiscountTerms = new PaymentDiscountTerms(new BigDecimal(discountPercent));
            }

            String description = (String)data.get(descriptionKey);
            Date dueDate = readUtilDate(data, dueDateKey);

            PaymentTerms paymentTerm = new PaymentTerms(description, dueDate, paymentDiscountTerms);
            paymentTerms.add(paymentTerm);
        }

        return paymentTerms;
    }

    /**
     * Only runs when the key exists; an empty value then fails parsing instead of being skipped.
     */
    static void applyPrepaidAmount(Invoice invoice, Map data) {
        if(!data.containsKey("PrepaidAmount")) {
            return;
        }

        double prepaidAmount = readNumber(data, "PrepaidAmount");
        invoice.setTotalPrepaidAmount(new BigDecimal(prepaidAmount));
    }

    /**
     * Embeds up to 100 files named by ReferencedDocumentN.File. The filename defaults to the last
     * path element, and the MIME type comes from Files.probeContentType, which may return null. A
     * read error is printed, that file is skipped, and the build continues.
     */
    private static void embedAttachments(Invoice invoice, Map data) {
        for(int i = 0; i < 100; i++) {
            String fileKey = "ReferencedDocument" + i + ".File";
            String file = (String)data.get(fileKey);

            if(ValueUtils.isNullOrEmpty(file)) {
                continue;
            }

            Path path = Path.of(file);
            String filenameKey = "ReferencedDocument" + i + ".Filename";
            String filename = (String)data.get(filenameKey);

            if(ValueUtils.isNullOrEmpty(filename)) {
                filename = path.getFileName().toString();
            }

            String descriptionKey = "ReferencedDocument" + i + ".Description";
            String description = (String)data.get(descriptionKey);

            try {
                String mimeType = Files.probeContentType(path);
                InputStream inputStream = Files.newInputStream(path);
                byte[] attachmentBytes = IOUtils.toByteArray(inputStream);

                FileAttachment attachment = new FileAttachment(filename, mimeType, attachmentBytes);
                if(!ValueUtils.isNullOrEmpty(description)) {
                    attachment.setDescription(description);
                }

                invoice.embedFileInXML(attachment);

                System.out.println("Embedding file " + file);
            } catch (IOException e) {
                System.out.println("Error reading file: " + file);
                e.printStackTrace();
            }
        }
    }

    // Utilities
    static LocalDate readDate(Map data, String key) {
        // Expects ISO form (yyyy-MM-dd). Null or any other form is wrapped in a RuntimeException
        // naming the value and the key.
        String dateStr = (String)data.get(key);

        try {
            return ValueUtils.parseLocalDate(dateStr);
        }
        catch(Throwable e) {
            throw new RuntimeException("Error parsing date " + dateStr + " in field " + key, e);
        }
    }

    static Date readUtilDate(Map data, String key) {
        // Converts the date to midnight in the JVM's default time zone.
        return ValueUtils.toUtilDate(readDate(data, key));
    }

    /**
     * Null stays null. A trimmed two-letter value is upper-cased without checking it against the
     * ISO list. Anything else is compared, ignoring case, with the German and English display
     * names of every ISO country: "Deutschland" and "Germany" both give "DE". If nothing matches,
     * the result is null.
     */
    static String toCountryCode(String country) {
        if(country == null) {
            return null;
        }

        country = country.trim();

        if(country.length() == 2) {
            return country.toUpperCase();
        }

        for(String code : Locale.getISOCountries()) {
            Locale loc = new Locale.Builder().setRegion(code).build();
            String nameDe = loc.getDisplayCountry(Locale.GERMAN);
            String nameEn = loc.getDisplayCountry(Locale.ENGLISH);

            if(country.equalsIgnoreCase(nameDe) || country.equalsIgnoreCase(nameEn)) {
                return code;
            }
        }

        return null;
    }

    static boolean isVatId(String value) {
        if(value == null) {
            return false;
        }

        // Two upper-case letters followed by 2–12 letters or digits, matched against the whole
        // string. "DE123456789" passes; "de123456789" and "123/456" do not.
        String vatRegex = "\\p{Upper}\\p{Upper}\\p{Alnum}{2,12}";

        return value.matches(vatRegex);
    }

    /**
     * Wraps any parse failure, including a null value, in a RuntimeException that names the value
     * and the field.
     */
    static double readNumber(Map data, String key) {
        String value = (String) data.get(key);

        try {
            return ValueUtils.parseDecimal(value);
        }
        catch(Throwable e) {
            throw new RuntimeException("Error parsing number " + value + " in field " + key, e);
        }
    }

    static Double readOptionalNumber(Map data, String key) {
        // An absent or empty value gives null, while a malformed one still throws.
        if(ValueUtils.isNullOrEmpty((String) data.get(key))) {
            return null;
        }

        return readNumber(data, key);
    }

    static String extractBracketedCode(String input) {
        if(input == null) {
            return "";
        }

        // Searches for ')' only after the first '('. "Std (HUR)" gives start 4 and end 8, so the
        // code is "HUR". "(A)" is rejected as too short, and a missing bracket gives "".
        int start = input.indexOf('(');
        int end = input.indexOf(')', start + 1);

        if(start < 0 || end < 0) {
            return "";
        }

        String code = input.substring(start+1, end);

        if(code.length() < 2 || code.length() > 3) {
            return "";
        }

        return code;
    }
}
