/*
 * Holds a registered license's fields and converts them to and from a pipe-delimited text record
 * in three layouts. fromString reads an optional "v<n>" prefix from the first field, treats a
 * missing prefix as version 0, and dispatches to a per-version parser. Each parser checks the
 * field count, fills fields through the setters, and returns null on a wrong count, a bad number
 * or an unparsable date. toString writes the version 2 layout when version is 2 or higher and the
 * version 1 layout otherwise. All dates in every layout go through this instance's own dd.MM.yyyy
 * SimpleDateFormat.
 */
package t3.common.lic;

import com.google.common.base.Strings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.pmw.tinylog.Logger;

public class RegisteredLicense {
    /**
     * Only the version 2 parser assigns this, so it stays 0 for new instances and for records
     * parsed as version 0 or 1; it selects both the toString layout and the getLicenseHolder
     * behaviour.
     */
    private int version;

    /**
     * Stays -1 until set, either directly or from the record's software ID field.
     */
    private int softwareID = -1;

    /**
     * Written as "tb" or empty in the version 2 layout and as true/false in the older layouts; the
     * document formatter labels the date range "License Period" when this is set.
     */
    private boolean timeBombMode = false;

    private String licenseKey;

    /**
     * Defaults to a construction-time stamp and is replaced by field 4 when a version 1 or 2
     * record is parsed.
     */
    private String uniqueId;

    private String notesField = "";

    /*
        - in version 2 license keys, the license holder is used instead.

        @deprecated -> use {@see getLicenseHolder}
    */
    private String customerName = "";
    /**
     * Limited to 48 characters by its setter; together with customerName it forms the holder name
     * for versions below 2.
     */
    private String customerCompany = "";

    /**
     * Either date may be null, in which case serialization writes an empty field.
     */
    private Date validFrom;
    private Date validUntil;

    private int quantity;

    /**
     * Only the version 2 layout carries this date.
     */
    private Date supportUntil;

    /**
     * Returned by getLicenseHolder only when version is 2 or higher.
     */
    private String licenseHolder = "";


    /**
     * When true, the quantity field is written as "vl" (version 2) or "sl" (version 1) in place of
     * the number.
     */
    private boolean volumeLicensed = false;

    /**
     * Formatters are per instance because SimpleDateFormat keeps mutable state; dateFormatter uses
     * the dd.MM.yyyy pattern for every date in every layout.
     */
    private DateFormat dateFormatter;
    private DateFormat dateTimeFormatter;

    public RegisteredLicense() {
        dateFormatter = new SimpleDateFormat("dd.MM.yyyy");
        dateTimeFormatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

        // The default ID is day, month, two-digit year, then the time down to milliseconds, so two
        // instances created in the same millisecond get the same ID.
        setUniqueId(new DateTime().toString("ddMMYY/HH:mm:ss.SSS"));
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public boolean isTimeBombMode() {
        return timeBombMode;
    }

    public void setTimeBombMode(boolean timeBombMode) {
        this.timeBombMode = timeBombMode;
    }

    public int getVersion() {
        return version;
    }

    public DateFormat getDateFormatter() {
        return dateFormatter;
    }

    public int getSoftwareID() {
        return softwareID;
    }

    public void setSoftwareID(int softwareID) {
        this.softwareID = softwareID;
    }

    @Deprecated
    public String getCustomerName() {
        // Returns "" instead of null so callers and the serializers never see a null name.
        return customerName != null ? customerName : "";
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public boolean isVolumeLicensed() {
        return volumeLicensed;
    }

    public void setVolumeLicensed(boolean isSiteLicensed) {
        this.volumeLicensed = isSiteLicensed;
    }

    public void setCustomerName(String customerName) throws IllegalArgumentException {
        // Names over 48 characters are rejected; a null argument fails with a NullPointerException
        // from length() before any assignment.
        if (customerName.length() > 48) {
            throw new IllegalArgumentException("customerName is too long (longer than 48 characters)");
        }
        this.customerName = customerName;
    }

    @Deprecated
    public String getCustomerCompany() {
        return customerCompany != null ? customerCompany : "";
    }

    public void setCustomerCompany(String customerCompany) {
        if (customerCompany.length() > 48) {
            throw new IllegalArgumentException("customerCompany is too long (longer than 48 characters)");
        }
        this.customerCompany = customerCompany;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }

    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public String getLicenseHolder() {
        // Below version 2 the holder is derived: with both set, company "C" and name "N" give "C
        // [N]"; with one empty, the other is returned as is.
        if (version < 2) {
            if (Strings.isNullOrEmpty(customerName)) {
                return customerCompany;
            }
            if (Strings.isNullOrEmpty(customerCompany)) {
                return customerName;
            }
            return String.format("%s [%s]", customerCompany, customerName);
        }
        return licenseHolder;
    }

    public void setLicenseHolder(String licenseHolder) {
        this.licenseHolder = licenseHolder;
    }

    public Date getSupportUntil() {
        return supportUntil;
    }

    public void setSupportUntil(Date supportUntil) {
        this.supportUntil = supportUntil;
    }

    @Override
    public String toString(){
        // Any version of 2 or higher is written as "v2"; versions 0 and 1 are both written in the
        // version 1 layout.
        return version >= 2 ? toStringVersion2() : toStringVersion1();
    }

    private String toStringVersion2() {
        String version = "v2";
        // Produces 11 fields, e.g. "v2|7|5||U|||||H|_" for ID 7, quantity 5, no time bomb and no
        // dates; the "_" terminator keeps String.split from dropping trailing empty fields, so the
        // parser sees exactly 11 parts, and a value containing '|' would change that count.
        return String.format("%s|%d|%s|%s|%s|%s|%s|%s|%s|%s|_",
                version,
                getSoftwareID(),
                isVolumeLicensed() ? "vl" : ""+getQuantity(),
                isTimeBombMode() ? "tb" : "",
                getUniqueId(),
                getValidFrom() != null ? getDateFormatter().format(getValidFrom()) : "",
                getValidUntil() != null ? getDateFormatter().format(getValidUntil()) : "",
                getSupportUntil() != null ? getDateFormatter().format(getSupportUntil()) : "",
                getNotesField(),
                getLicenseHolder()
        );
    }

    private String toStringVersion1() {
        String version = "v1";
        // Same 11-field shape as version 2, but volume is marked "sl", time bomb is true/false,
        // there is no support date, and name and company take the last two value slots.
        return String.format("%s|%d|%s|%b|%s|%s|%s|%s|%s|%s|_",
                version,
                getSoftwareID(),
                isVolumeLicensed() ? "sl" : ""+getQuantity(),
                isTimeBombMode(),
                getUniqueId(),
                getValidFrom() != null ? getDateFormatter().format(getValidFrom()) : "",
                getValidUntil() != null ? getDateFormatter().format(getValidUntil()) : "",
                getNotesField(),
                getCustomerName(),
                getCustomerCompany()
                );
    }

    private String toStringVersion0() {
        // Nine fields with no version prefix: the first field is the numeric software ID, so
        // fromString finds no leading "v" and routes it to the version 0 parser; the second field
        // is fixed at 0 and the last at a constant timestamp.
        return String.format("%d|%d|%d|%b|%s|%s|%s|%s|01.01.2000 00:00:00",
                getSoftwareID(),
                0,
                getQuantity(),
                isTimeBombMode(),
                getCustomerName(),
                getCustomerCompany(),
                getValidFrom() != null ? getDateFormatter().format(getValidFrom()) : "",
                getValidUntil()  != null ? getDateFormatter().format(getValidUntil()) : ""
        );
    }


    /**
     * Returns null for an unknown version such as 3, and any per-version parser's null passes
     * straight through.
     */
    protected static RegisteredLicense fromString(String licenseString) {
        String[] parts = licenseString.split("\\|");
        int version = 0;
        if (parts.length > 0 && parts[0].startsWith("v")) {
            try {
                // "v2" yields 2; a non-numeric suffix such as "vx" is only logged, leaving version
                // 0, so the record then goes to the version 0 parser.
                version = Integer.parseInt(parts[0].substring(1));
            } catch (NumberFormatException ex) {
                Logger.error(ex,"Failed to read the version of the license file from {0}", parts[0]);
            }
        }

        // Records without a version prefix are treated as version 0.
        if (0 == version) {
            return fromStringVersion0(parts);
        }
        if (1 == version) {
            return fromStringVersion1(parts);
        }
        if (2 == version) {
            return fromStringVersion2(parts);
        }

        return null;
    }

    private static RegisteredLicense fromStringVersion0(String[] parts) {
        RegisteredLicense license = new RegisteredLicense();

        // Version 0 needs exactly 9 parts; parts 1 and 8 are read but ignored.
        if (parts.length != 9) {
            return null;
        }

        try {
            // A non-numeric software ID or quantity makes the whole record unreadable rather than
            // partly filled.
            license.setSoftwareID(Integer.valueOf(parts[0]));
            license.setQuantity(Integer.valueOf(parts[2]));
        } catch (NumberFormatException e) {
            Logger.error(e, "Number Formatting Issue");
            return null;
        }
        // Only the exact text "true" enables time bomb mode; anything else, including "TRUE",
        // disables it.
        license.setTimeBombMode(parts[3].equals("true"));

        // A name or company over 48 characters throws IllegalArgumentException, which is not
        // caught here and escapes fromString instead of yielding null.
        license.setCustomerName(parts[4]);
        license.setCustomerCompany(parts[5]);

        try {
            // Both dates must parse with dd.MM.yyyy; an empty field throws ParseException and the
            // method returns null.
            license.setValidFrom(license.getDateFormatter().parse(parts[6]));
            license.setValidUntil(license.getDateFormatter().parse(parts[7]));

            return license;
        } catch (ParseException e) {
            Logger.error(e, "Date Formatting Issue");
            return null;
        }
    }

    private static RegisteredLicense fromStringVersion1(String[] parts) {
        RegisteredLicense license = new RegisteredLicense();

        // Eleven parts are expected: the version, ten value fields and the "_" terminator at index
        // 10.
        if (parts.length != 11) {
            return null;
        }

        try {
            license.setSoftwareID(Integer.valueOf(parts[1]));
            // A volume license leaves quantity at its default 0.
            if (parts[2].equals("sl")) {
                license.setVolumeLicensed(true);
            }
            else {
                license.setVolumeLicensed(false);
                license.setQuantity(Integer.valueOf(parts[2]));
            }
        } catch (NumberFormatException e) {
            Logger.error(e, "Number Formatting Issue");
            return null;
        }
        license.setTimeBombMode(parts[3].equals("true"));
        license.setUniqueId(parts[4]);

        try {
            license.setValidFrom(license.getDateFormatter().parse(parts[5]));
            license.setValidUntil(license.getDateFormatter().parse(parts[6]));
        } catch (ParseException e) {
            Logger.error(e, "Date Formatting Issue");
            return null;
        }

        license.setNotesField(parts[7]);
        // The 48-character limit applies here too and throws out of the parser rather than
        // returning null.
        license.setCustomerName(parts[8]);
        license.setCustomerCompany(parts[9]);

        return license;
    }

    private static RegisteredLicense fromStringVersion2(String[] parts) {
        RegisteredLicense license = new RegisteredLicense();

        if (parts.length != 11) {
            return null;
        }

        // Setting the version here makes a parsed version 2 license serialize back as version 2
        // and report licenseHolder from getLicenseHolder.
        license.version = 2;

        try {
            license.setSoftwareID(Integer.valueOf(parts[1]));
            if (parts[2].equals("vl")) {
                license.setVolumeLicensed(true);
            }
            else {
                license.setVolumeLicensed(false);
                license.setQuantity(Integer.valueOf(parts[2]));
            }
        } catch (NumberFormatException e) {
            Logger.error(e, "Number Formatting Issue");
            return null;
        }
        // Accepts both "tb" and "true" so records with either marking are read as time-bombed.
        license.setTimeBombMode(parts[3].equals("tb") || parts[3].equals("true"));
        license.setUniqueId(parts[4]);

        try {
            license.setValidFrom(license.getDateFormatter().parse(parts[5]));
            license.setValidUntil(license.getDateFormatter().parse(parts[6]));
            // The support date is required as well; an empty support field makes the record
            // unreadable.
            license.setSupportUntil(license.getDateFormatter().parse(parts[7]));
        } catch (ParseException e) {
            Logger.error(e, "Date Formatting Issue");
            return null;
        }

        license.setNotesField(parts[8]);
        license.setLicenseHolder(parts[9]);

        return license;
    }

    public DateFormat getDateTimeFormatter() {
        return dateTimeFormatter;
    }

    public void setNotesField(String notesField) {
        this.notesField = notesField;
    }

    public String getNotesField() {
        return notesField;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
