package t3.common.lic;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

/**
 * This is a non-commercial license.
 */
public class NonCommercialLicense
{
    /**
     * The time when this non-commercial license was first issued.
     */
    private Date issueDate;

    // Cannot be created by external sources.
    protected NonCommercialLicense()
    {
    }

    /**
     * Returns when was this non-commercial license issued.
     * @return the issueDate
     */
    public Date getIssueDate() {
        return issueDate;
    }

    /**
     * @param issueDate the issueDate to set
     */
    void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    /**
     * Returns the days used from the initial non-commercial license was first
     * used.
     * @return number of whole days since the issue date, 0 if unknown.
     */
    public long getDaysUsed()
    {
        if (null == this.issueDate)
        {
            return 0;
        }

        // Determine the amount of days
        long diffInMills = (new Date()).getTime() - this.issueDate.getTime();
        // convert() truncates: 47 hours gives 1 day. An issue date in the future gives 0 or a
        // negative count, such as -47 hours giving -1.
        long daysUsed = TimeUnit.DAYS.convert(diffInMills,
            TimeUnit.MILLISECONDS);
        return daysUsed;
    }

    /**
     * String Representation for license-storage.
     * @return String representation of the license.
     */
    @Override
    public String toString()
    {
        // Must match the pattern in fromString(). A new formatter per call is used because
        // SimpleDateFormat is not thread-safe. It uses the default time zone.
        DateFormat dateTimeFormatter = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm:ss");

        // A null issue date is written as "nc|". split() drops the trailing empty part, so
        // fromString() rejects that text.
        return String.format("nc|%s", (null != this.getIssueDate()) ?
            dateTimeFormatter.format(this.getIssueDate()) : "");
    }

    /**
     * Derives a license representation from the encoded format.
     *
     * @param licenseString String representation of the license in the format
     * provided by the NonCommercialLicense.toString() method.
     * @return an unerlying, filled, non commercial license. null on parse
     * errors.
     */
    public static NonCommercialLicense fromString(String licenseString)
    {
        NonCommercialLicense license = null;
        // A null input throws NullPointerException. The pattern escapes '|', because a bare '|' is
        // a regex alternation.
        String[] parts = licenseString.split("\\|");
        // Exactly one separator is required, and the date pattern itself contains none.
        if (parts.length != 2)
        {   //not in the correct format
            return null;
        }

        if (parts[0].equals("nc") == false)
        {   //not a non-commercial license string.
            return null;
        }

        license = new NonCommercialLicense();

        DateFormat dateTimeFormatter = new SimpleDateFormat(
            "dd.MM.yyyy HH:mm:ss");

        try
        {
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing. Text left after a parsed date is ignored.
            license.setIssueDate(dateTimeFormatter.parse(parts[1]));
        }
        catch (ParseException ex)
        {
            Logger.error(ex, "Date Formatting Issue");
            return null;
        }

        return license;
    }
}
