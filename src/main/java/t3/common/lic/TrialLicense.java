package t3.common.lic;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

/**
 * A trial license: free use for a fixed period from its issue date.
 */
public class TrialLicense
{
    /**
     * Length of the trial period in days.
     */
    static final int TRIAL_PERIOD_DAYS = 14;

    /**
     * The time when this trial license was first issued.
     */
    private final Date issueDate;

    // Cannot be created by external sources.
    TrialLicense(Date issueDate)
    {
        this.issueDate = issueDate;
    }

    /**
     * @return the time the trial period ends.
     */
    public Date getExpirationDate()
    {
        return new Date(this.issueDate.getTime()
            + TimeUnit.DAYS.toMillis(TRIAL_PERIOD_DAYS));
    }

    /**
     * @return true once the trial period has ended.
     */
    public boolean isExpired()
    {
        return !new Date().before(getExpirationDate());
    }

    /**
     * @return whole days left in the trial period, 0 in its last 24 hours.
     */
    public int getDaysRemaining()
    {
        long diffInMills = getExpirationDate().getTime() - new Date().getTime();
        return (int) TimeUnit.DAYS.convert(diffInMills, TimeUnit.MILLISECONDS);
    }

    /**
     * String Representation for license-storage.
     * @return String representation of the license.
     */
    @Override
    public String toString()
    {
        return String.format("trial|%s",
            new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(this.issueDate));
    }

    /**
     * Derives a license representation from the encoded format.
     *
     * @param licenseString String representation of the license in the format
     * provided by the TrialLicense.toString() method.
     * @return the trial license, null on parse errors.
     */
    public static TrialLicense fromString(String licenseString)
    {
        String[] parts = licenseString.split("\\|");
        if (parts.length != 2 || parts[0].equals("trial") == false)
        {   //not a trial license string.
            return null;
        }

        try
        {
            return new TrialLicense(
                new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(parts[1]));
        }
        catch (ParseException ex)
        {
            Logger.error(ex, "Date Formatting Issue");
            return null;
        }
    }
}
