/*
 * Builds a plain-text license document and recovers the key from one. prettyPrint writes a "---"
 * line, a heading, the customer details and date range, then the license key wrapped in '#'
 * markers and broken into lines of at most 70 characters, and a closing "---". extractLicenseKey
 * picks the '#'-delimited block and strips every non-key character, so a printed document pasted
 * back in reduces to the bare key, and prettyPrint uses it to normalize the key it is given.
 */
package t3.common.lic;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisteredLicenseDocumentFormatter {

    public static String prettyPrint(RegisteredLicense registeredLicense) {
        // Uses the key stored on the license, so the license must not be null here.
        return prettyPrint(registeredLicense, registeredLicense.getLicenseKey());
    }

    public static String prettyPrint(RegisteredLicense registeredLicense, String licenseKey) {
        StringBuilder sbLicenseDocument = new StringBuilder();
        sbLicenseDocument.append("---");
        sbLicenseDocument.append(System.lineSeparator());
        sbLicenseDocument.append("Software License Details");
        sbLicenseDocument.append(System.lineSeparator());
        // A null license omits the details block, but the key section is still written.
        if (null != registeredLicense) {
            SimpleDateFormat prettyDateFormat = new SimpleDateFormat("dd MMM yyyy");
            sbLicenseDocument.append(String.format(
                    " Customer Name: %s%n Company: %s%n %s: %s - %s",
                    registeredLicense.getCustomerName(),
                    registeredLicense.getCustomerCompany(),
                    registeredLicense.isTimeBombMode() ? "License Period" : "Free Updates Period",
                    registeredLicense.getValidFrom() != null ? prettyDateFormat.format(registeredLicense.getValidFrom()) : "-",
                    registeredLicense.getValidUntil() != null ? prettyDateFormat.format(registeredLicense.getValidUntil()) : "-"
            ));
        }
        sbLicenseDocument.append(System.lineSeparator());

        sbLicenseDocument.append(System.lineSeparator());
        if (null != licenseKey) {
            // Normalizing first means passing a whole earlier document re-wraps only its key
            // instead of nesting markers.
            licenseKey = extractLicenseKey(licenseKey);

            licenseKey = "#" + licenseKey + "#";

            // Splits into chunks of up to 70 characters; a 150-character marked key gives lines of
            // 70, 70 and 10.
            Matcher m = Pattern.compile(".{1,70}").matcher(licenseKey);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                sb.append(licenseKey.substring(m.start(), m.end()));
                sb.append(System.lineSeparator());
            }
            sbLicenseDocument.append(sb.toString());
        }
        sbLicenseDocument.append("---");
        sbLicenseDocument.append(System.lineSeparator());
        return sbLicenseDocument.toString();
    }

    static String removeNonKeyCharacters(String input) {
        // Keeps digits, letters, '/', '=', '+' and backslash, dropping whitespace, line breaks and
        // the '#' markers.
        return input.replaceAll("[^0-9a-zA-Z/=+\\\\]", "");
    }

    /*
        the key is taken from the last '#'-delimited block; without markers the whole document is used
     */
    public static String extractLicenseKey(String licenseDocument) {
        // "a#K#b" splits into three blocks and takes "K"; "#K#" splits into two because the
        // trailing empty block is dropped, and takes "K"; with no '#' the whole text is used;
        // "a#b#c#d" takes the second-to-last block "c".
        String []keyBlocks = licenseDocument.split("#");

        String licenseKey = licenseDocument;
        if (keyBlocks.length > 2) {
            licenseKey = keyBlocks[keyBlocks.length - 2];
        }
        else if (keyBlocks.length == 2) {
            licenseKey = keyBlocks[1];
        }

        licenseKey = removeNonKeyCharacters(licenseKey);

        return licenseKey;
    }
}
