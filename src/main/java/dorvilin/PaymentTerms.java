/*
 * Immutable holder for one payment term passed to the invoice as extended payment terms. The
 * discount terms are null for terms without a cash discount, such as the due date term added in
 * applyPaymentTerms.
 */
package dorvilin;

import java.util.Date;

import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentDiscountTerms;
import org.mustangproject.ZUGFeRD.IZUGFeRDPaymentTerms;

public class PaymentTerms implements IZUGFeRDPaymentTerms {
    private final String description;
    private final Date dueDate;
    private final PaymentDiscountTerms discountTerms;

    public PaymentTerms(String description, Date dueDate, PaymentDiscountTerms discountTerms) {
        this.description = description;
        this.dueDate = dueDate;
        this.discountTerms = discountTerms;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public Date getDueDate() {
        return this.dueDate;
    }

    @Override
    public IZUGFeRDPaymentDiscountTerms getDiscountTerms() {
        return this.discountTerms;
    }
}
