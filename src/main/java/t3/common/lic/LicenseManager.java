/*
 * Decides whether the owning application may run, and with which license, and keeps that result in
 * one shared LicenseStatus. initialize must be called first, because it records the owner class
 * and reads its manifest metadata. verifyLicense then checks the bundled signing certificate and
 * the jar signatures once, and resolves a registered, non-commercial or trial license.
 * openManagerDialog, handleExpiredLicense and allowPreviewUntil build modal SWT dialogs on top of
 * that status. setNotificationArea starts a daemon timer that reads the same status once a day and
 * posts expiry warnings to a notification bar.
 */
package t3.common.lic;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.Preferences;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.pmw.tinylog.Logger;

import t3.common.lic.gui.LicenseManagerWindow;
import t3.common.lic.gui.ManagerController;
import t3.common.lic.gui.SelectLicenseModeDialog;
import t3.common.lic.io.PreferencesStore;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.notifications.NotificationBar;
import t3.utils.gui.notifications.NotificationEntry;
import t3.utils.jar.JarReader;
import t3.utils.jar.Metadata;

/**
 * LicenseManager is responsible for managing all licence-related functionality.
 */

public class LicenseManager
{
    /**
     * Class whose code source location and preferences node identify the licensed application; it
     * stays null until initialize runs, and both verifyIntegrity and verifyLicense dereference it.
     */
    private Class owner;
    /**
     * The constructor creates this single status object, and it is never replaced; verifyLicense
     * resets and refills it, the GUI reads it, and the notification timer reads it from its own
     * thread.
     */
    private LicenseStatus licenseStatus;
    /**
     * Holds the manifest data, or debug values when the owner is not loaded from a jar; it is null
     * after a failed jar read, and that makes verifyLicense throw.
     */
    private Metadata ownerMetadata;
    /**
     * Set to true only at the very end of a successful verifyIntegrity, so later verifyLicense
     * calls skip the certificate and jar checks, while a failed check is retried on the next call.
     */
    private boolean integrityVerified = false;
    /**
     * When false, verifyLicense never looks for a non-commercial license and goes straight to the
     * trial path.
     */
    private boolean allowNonCommercialUse = false;

    //SHA-1 digest of the DER-encoded X509 certificate used for signing all
    // release packages.
    private final byte[] t3SigningDigest = {
            -38, -18, 1, -51, 95, 49, 98, 99, -27, -59,
            35, -88, -89, -93, 46, -83, 44, -42, 45, 16};

    /// The one and only LicenseManager instance.
    private static final LicenseManager INSTANCE = new LicenseManager();
    
    /**
     * The timer that is responsible for informing the users in a non-intrusive
     * manner via a status bar notification that the expiry date is approaching
     * for their license. 
     */
    private Timer notificationTimer = null;
    
    /**
     * Notification area where the license messages are pushed for the user.
     */
    private NotificationBar notificationArea;

    /**
     * Returns the eagerly created singleton; callers still have to call initialize before
     * verifying.
     */
    public static LicenseManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Private so that the static INSTANCE field is the only instance.
     */
    private LicenseManager()
    {
        // INSTANCE is still null while the static initializer runs this constructor, so the first
        // construction passes and any later one, for example through reflection, is rejected.
        if (null != INSTANCE)
        {
            throw new IllegalStateException("LicenseManager.");
        }
        
        // Starts in the reset state: inactive, described as "Not active", and of type NONE.
        this.licenseStatus = new LicenseStatus();
    }

    /**
     * Initialises the manager with data specific to the specified owner class.
     * 
     * @param owner class that owns the licence. Cannot be null.
     */
    public void initialize(Class owner)
    {
        // Same as the two-argument form with non-commercial use turned off.
        this.initialize(owner, false);
    }


    /**
     * Initialises the manager.
     * @param owner The class to use.
     * @param allowNonCommercialUse Should the license manager allow the use of
     *                              non commercial license?
     */
    public void initialize(Class owner, boolean allowNonCommercialUse)
    {
        // Fails fast, because every later step reads the owner's protection domain or preferences.
        if (null == owner)
        {
            throw new IllegalArgumentException("owner is null");
        }
        
        this.owner = owner;
        this.allowNonCommercialUse = allowNonCommercialUse;
        
        // The code source location tells whether the owner runs from a jar or from a plain class
        // directory, which decides where the metadata comes from.
        URL jarUrl = owner.getProtectionDomain().getCodeSource().getLocation();
        if (JarReader.isJarFile(jarUrl) == true)
        {
            try
            {
                // The manifest supplies the build time and software id that verifyLicense compares
                // against the registered license.
                this.ownerMetadata = JarReader.getManifestMetadata(owner);
            }
            catch (IOException ex)
            {
                Logger.error(ex, "jar access failed");
                // Leaving the metadata null makes verifyLicense throw a SecurityException instead
                // of checking against missing data.
                this.ownerMetadata = null;
            }
        }
        else
        {
            Logger.warn("Skipped reading jar manifest.mf, generating debug values for testing only.");
            
            // Debug metadata uses the current time as build time and software id 0; an id of 0
            // skips the software-id check in verifyLicense entirely.
            this.ownerMetadata = new Metadata();
            this.ownerMetadata.setBuildTime(new Date());
            this.ownerMetadata.setSoftwareId(0);
            Logger.warn(this.ownerMetadata.toString());
        }
    }

    public Metadata getOwnerMetadata() {
        return this.ownerMetadata;
    }

    /**
     * Validates and updates the current license.
     * 
     * @throws SecurityException Integrity or license verification failed.
     */
    public void verifyLicense(Display display) throws SecurityException
    {
        // Clears the result of the previous call, so an early return or exception below never
        // leaves stale license data or an active flag behind.
        this.licenseStatus.reset();

        // The integrity check runs once per successful pass; if it throws, this method stops
        // before any license is looked at.
        if (false == this.integrityVerified)
        {
            this.verifyIntegrity();
        }

        // Covers both an uninitialized manager and a failed manifest read.
        if (null == this.ownerMetadata)
        {
            throw new SecurityException(
                    "License verification can't be performed.");
        }
        
        // The owner's preferences node is where a registered license is stored; whether the
        // "license" key is present alone chooses the branch below.
        Preferences prefs = PreferencesStore.getPreferencesNode(this.owner);

        String fullLicenseKey = prefs.get("license", null);
        if (null != fullLicenseKey)
        {   //we have a registered license.
            // A stored key that fails verification throws below; it does not fall back to a trial
            // or non-commercial license.
            RegisteredLicenseManager fullLicenseManager =
                new RegisteredLicenseManager(this.owner, this.ownerMetadata);
            
            RegisteredLicense registeredLicense =
                fullLicenseManager.verifyLicense();
            
            if (null == registeredLicense)
            {
                throw new SecurityException(
                        "Registered License verification failed.");
            }
            
            // Type and license are recorded before the date checks, so even an inactive result
            // still shows which registered license was found.
            this.licenseStatus.setLicenseType(
                LicenseStatus.LicenseTypes.REGISTERED);
            this.licenseStatus.setRegisteredLicense(registeredLicense);
            
            //determine time-frame
            Calendar cal = new GregorianCalendar();
            // Adds 23 hours and 59 minutes to the stored date, so a value at the start of a day
            // stays valid until 23:59 of that day.
            cal.setTime(registeredLicense.getValidUntil());
            cal.add(Calendar.HOUR, 23);
            cal.add(Calendar.MINUTE, 59);
            Date validUntil = cal.getTime();
            
            // Compares the build time with the end of the update period, not the current time: a
            // build made before the end keeps working afterwards, and a later build is
            // deactivated.
            if (this.ownerMetadata.getBuildTime().compareTo(validUntil) > 0)
            {   //product was built after update period expired: deactivate
                this.licenseStatus.setActive(false);
                this.licenseStatus.setDescription(
                    "Your update period has ended. Please renew your license " +
                    "or downgrade to a previous release.");
                // Returns with the license inactive and its description set; the software-id check
                // is not reached.
                return;
            }
            else
            {   //product was built before update period expired: activate
                this.licenseStatus.setActive(true);
            }
            
            // Time-bomb licenses also stop working once the current time passes the same
            // end-of-day limit.
            if (this.licenseStatus.getRegisteredLicense().isTimeBombMode())
            {   //license has expired
                Date now = new Date();
                if (now.compareTo(validUntil) > 0)
                {
                    this.licenseStatus.setActive(false);
                    this.licenseStatus.setDescription(
                        "Expired");
                    return;
                }
                else
                {
                    this.licenseStatus.setActive(true);
                }
            }
            
            //verify software ID...
            if (this.ownerMetadata.getSoftwareId() != 0 &&
                    (this.ownerMetadata.getSoftwareId() != 
                    registeredLicense.getSoftwareID()))
            {   //check if product id lies within license...
                    
                // Compares the decimal strings of the two ids: a license id of 123 covers owner id
                // 2 because "123" contains "2", while license id 3 does not cover owner id 12.
                if (Integer.toString(registeredLicense.getSoftwareID()).
                    contains(Integer.toString(this.ownerMetadata.getSoftwareId())
                    ) == false)
                {
                    // Owner id 7 is accepted when the license id's digits include 1, 2 and 3 in
                    // any position, for example 321 or 1203.
                    if (this.ownerMetadata.getSoftwareId() == 7 &&
                        Integer.toString(registeredLicense.getSoftwareID()).
                                contains("1") &&
                        Integer.toString(registeredLicense.getSoftwareID()).
                                contains("2") &&
                        Integer.toString(registeredLicense.getSoftwareID()).
                                contains("3")) {
                            //special case for MongoChef Pro
                        } else {

                            // Every other mismatch deactivates the license and returns before the
                            // "Active" description is set.
                            this.licenseStatus.setActive(false);
                            // A license id of exactly 2 on owner id 7 gets a dedicated explanation
                            // instead of the generic mismatch text.
                            if(this.ownerMetadata.getSoftwareId() == 7 &&
                                    registeredLicense.getSoftwareID() == 2)
                            {
                                this.licenseStatus.setDescription
                                ("You are attempting to run Acme Mongochef Pro with " +
                                "the licence for Acme MongoChef Core.\n\n" +
                                "Find out more about the change in editions " +
                                "of MongoChef at\nhttp://acme.example/mongochef/new-"+
                                "editions/professional-is-core\n");
                            }
                            else
                            {
                                this.licenseStatus.setDescription(
                                    "Not valid for this application");
                            }
                            return;
                        }
                }
                else
                {
                    // A substring match keeps the license active; an owner id of 0, or an exact id
                    // match, skips this block without changing the flag.
                    this.licenseStatus.setActive(true);
                }
            }
            
            // Each path that gets here has already set the flag to active, so this replaces the
            // reset description "Not active" with "Active".
            if (this.licenseStatus.isActive())
            {
                this.licenseStatus.setDescription("Active");
            }
        }
        else
        {   //we have either the non-commercial or trial license
        
            // Both managers are built up front because the mode dialog may install either kind of
            // license.
            NonCommercialLicenseManager nonCommercialLicenseManager
                    = new NonCommercialLicenseManager(this.owner, 
                                      this.ownerMetadata);
            TrialLicenseManager trialLicenseManager =
                new TrialLicenseManager(this.owner, this.ownerMetadata);
            
            NonCommercialLicense ncLicense = null;
            TrialLicense trialLicense = null;
            
            // Check if we have a given non-commercial license.
            if (this.allowNonCommercialUse)
            {
                // An existing non-commercial license is checked first, and it takes precedence
                // over any trial license.
                ncLicense = nonCommercialLicenseManager.getLicense();
                if (null == ncLicense)
                {   //No non-commercial and no full license
                
                    // Check if we have a trial license
                    trialLicense = trialLicenseManager.getLicense();
                    // With neither license stored, the user must pick a mode before the
                    // application can continue.
                    if (null == trialLicense)
                    {
                        // The user needs to select the mode of use
                        SelectLicenseModeDialog modeDialog = 
                            new SelectLicenseModeDialog(display.getActiveShell());
                        modeDialog.create();
                        // A return value of 0 is JFace's OK code; any other close of the mode
                        // dialog ends the process with status 0.
                        if (0 == modeDialog.open())
                        {
                            // After installing, the license is read back so the variable holds
                            // what the manager returns, not an assumed value.
                            switch (modeDialog.getLicenseMode())
                            {
                                case NONCOMMERCIAL:	
                                    nonCommercialLicenseManager.installNewLicense();
                                    ncLicense = nonCommercialLicenseManager.getLicense();
                                    break;
                                case TRIAL:
                                    trialLicenseManager.installNewLicense();
                                    trialLicense = trialLicenseManager.getLicense();
                                    break;
                                // Any other mode leaves both licenses null, so the trial block
                                // below installs a new trial.
                                default:
                                    //handled by the trial license test below.
                                    break;
                            }
                        }
                        else						
                        {
                            System.exit(0);
                        }
                    }
                }
                
                // A non-commercial license is always active and carries no expiry, so the method
                // returns here without touching the trial path.
                if (null != ncLicense)
                {
                    this.licenseStatus.setLicenseType(
                        LicenseStatus.LicenseTypes.NON_COMMERCIAL);
                    this.licenseStatus.setNonCommercialLicense(ncLicense);

                    String description = "Non-Commercial License";
                    this.licenseStatus.setDescription(description);
                    this.licenseStatus.setActive(true);
                    return;
                }
            }
            
            // Check if we have a trial license
            if (null == trialLicense)
            {
                //try to use a cached trial license
                trialLicense = trialLicenseManager.getLicense();
                // Reached when non-commercial use is off, or when the user chose the trial; a
                // trial is installed only if none is cached.
                if (null == trialLicense)
                {
                    //did not find valid license, create a new trial.
                    trialLicenseManager.installNewLicense();
                    trialLicense = trialLicenseManager.getLicense();
                }
            }

            // If a trial still could not be obtained, the status stays in its reset state: type
            // NONE and inactive.
            if (null != trialLicense)
            {
                this.licenseStatus.setLicenseType(
                    LicenseStatus.LicenseTypes.TRIAL);
                this.licenseStatus.setTrialLicense(trialLicense);
                // An expired trial keeps type TRIAL but is inactive, so handleExpiredLicense will
                // prompt the user.
                if (trialLicense.isExpired())
                {
                    this.licenseStatus.setActive(false);
                    this.licenseStatus.setDescription(
                        "Your trial license has expired");
                }
                else
                {
                    this.licenseStatus.setActive(true);
                    // A days-remaining value of 5 gives "expires in 5 days"; a value of 0 means
                    // the last partial day and switches to the hours wording.
                    if (trialLicense.getDaysRemaining() > 0)
                    {
                        this.licenseStatus.setDescription(String.format(
                            "Your trial license expires in %d days", 
                            trialLicense.getDaysRemaining()));
                    }
                    else
                    {
                        this.licenseStatus.setDescription(
                            "Your trial license expires in less than 24 hours");
                    }
                }
            }
        }
    }

    /**
     * Opens a modal dialog that can be used to manage licenses.
     */
    public void openManagerDialog(Shell parent)
    {
        // Wires a GUI, a controller and a new RegisteredLicenseManager together; the controller
        // also gets this manager, and handleExpiredLicense re-reads the shared status after this
        // method returns.
        LicenseManagerWindow gui = new LicenseManagerWindow(parent);
        ManagerController controller = new ManagerController();
        RegisteredLicenseManager fullLicManager = new RegisteredLicenseManager(
                this.owner, this.ownerMetadata);

        controller.setGui(gui);
        controller.setRegisteredLicenseManager(fullLicManager);
        controller.setLicenseManager(this);

        // JFace create() builds the window's shell and contents, which must exist before the
        // status can be shown in them.
        gui.create();
        gui.updateLicenseStatus(this.licenseStatus);

        gui.open();
    }

    /**
     * Verifies the integrity of the calling code and the specified jar file.
     * @throws SecurityException upon verification failure.
     */
    public void verifyIntegrity() throws SecurityException
    {
        X509Certificate certificate = null;
        try
        {
            // The X.509 factory parses the certificate resource bundled on the classpath next to
            // this class.
            CertificateFactory certFactory =
                    CertificateFactory.getInstance("X.509");
            InputStream iStream = this.getClass().getResourceAsStream(
                "/t3/common/lic/signing_public.cer");

            // A missing resource leaves the certificate null, which fails the check just below.
            if (null != iStream)
            {
                try
                {
                    certificate = (X509Certificate) 
                        certFactory.generateCertificate(iStream);
                }
                finally
                {
                    // Closes the resource stream whether or not parsing succeeds.
                    iStream.close();
                }
            }
        }
        catch (IOException | CertificateException ex)
        {
            // Load and parse errors are only logged here; the null check that follows turns them
            // into a SecurityException.
            Logger.error(ex, "Failed to find or load Acme certificate.");
        }
        
        if (null == certificate)
        {
            throw new SecurityException(
                "Integrity verification has failed.");
        }

        // Obtain the SHA1 hash representation of a DER codec of the cert.
        byte[] digest = null;
        try
        {
            // Hashes the certificate's DER encoding and compares it with the embedded digest, so a
            // different certificate placed at the same resource path is rejected.
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(certificate.getEncoded());
            digest = md.digest();
        }
        catch (CertificateEncodingException | NoSuchAlgorithmException ex)
        {
            Logger.error(ex, "Failed to hash the certificate.");
        }
        
        // Arrays.equals compares the bytes by content; a digest that could not be computed counts
        // as a mismatch.
        if (null == digest || false == Arrays.equals(digest, this.t3SigningDigest))
        {   //no digest or not the expected signing certificate
            Logger.error(
                "Failed to verify the integrity of the certificate.");
            throw new SecurityException("Integrity verification has failed.");
        }

        //perform digest verification of the jar.
        URL selfURL = this.getClass().getProtectionDomain() .
                getCodeSource().getLocation();
        // The owner may live in a different jar than this class, so both locations are checked.
        URL ownerURL = this.owner.getProtectionDomain() .
                getCodeSource().getLocation();

        try
        {
            // Running from a class directory rather than a jar skips signature checking and only
            // logs a warning.
            if (JarReader.isJarFile(selfURL))
            {
                JarVerifier.verify(selfURL, certificate);
            }
            else
            {
                Logger.warn("Skipped self-integrity check on {0}",
                    selfURL);
            }
            
            // When this class and the owner come from the same jar, that jar is verified only
            // once.
            if (false == selfURL.equals(ownerURL))
            {   //check integrity of the owning application if not the same
                if (JarReader.isJarFile(ownerURL))
                {
                    JarVerifier.verify(ownerURL, certificate);
                }
                else
                {
                    Logger.warn("Skipped integrity check on protected {0}",
                        ownerURL);
                }
            }
        }
        catch (IOException ex)
        {
            Logger.error(ex, "Verification of jar files failed");
            // Any I/O failure while reading the jars is treated as an integrity failure.
            throw new SecurityException("Integrity verification has failed.");
        }

        // Reached only when no check above has thrown, so a partly verified state is never
        // recorded.
        this.integrityVerified = true;
    }

    /**
     * Returns the current license status
     * @return aquired license status.
     */
    public LicenseStatus getLicenseStatus()
    {
        return this.licenseStatus;
    }


    /**
     * Handles expiration of a license.
     * @param display display whose active shell is used as dialog parent.
     * @param exitOnExpiredLicense exit the application if the license stays
     *                             inactive.
     */
    public void handleExpiredLicense(Display display
        , boolean exitOnExpiredLicense)
    {
        // Check the license
        if (!this.licenseStatus.isActive())
        {
            // The license is invalid. Display the license manager.
            this.openManagerDialog(display.getActiveShell());

            // Check if the license is now valid
            if (!this.licenseStatus.isActive())
            {
                // The license is still invalid.
                MessageDialog messageDialog = new MessageDialog(
                        display.getActiveShell(),
                        "License Management", null,
                        String.format(
                            "%s%nThank you for choosing our software.%n%n" +
                            "Visit http://acme.example/products to find out more " +
                            "about renewing and purchasing Acme software " +
                            "licenses.",
                                this.licenseStatus.getDescription()),
                        MessageDialog.INFORMATION,
                        new String[]
                        {
                            "Get new license...",
                            "Exit"
                        }, 1);

                // Set the image
                Image[] icons = {
                    ImageDescriptor.createFromFile(LicenseManager.class,
                        "/t3/common/lic/gui/license_16x16.png").createImage(),
                    ImageDescriptor.createFromFile(LicenseManager.class,
                        "/t3/common/lic/gui/license_32x32.png").createImage(),
                    ImageDescriptor.createFromFile(LicenseManager.class,
                        "/t3/common/lic/gui/license_48x48.png").createImage(),
                    ImageDescriptor.createFromFile(LicenseManager.class,
                        "/t3/common/lic/gui/license_64x64.png").createImage()};
                // Default images must be set before the dialog is opened for it to use them as its
                // icons.
                MessageDialog.setDefaultImages(icons);

                // Display the dialog
                int dialogResult = messageDialog.open();

                // Dispose of the images 
                for (Image icon : icons)
                {
                    // Images made with createImage hold native SWT resources that are freed only
                    // by dispose.
                    icon.dispose();
                }
                // Clears the defaults so later dialogs never refer to the images disposed above.
                MessageDialog.setDefaultImages(new Image[0]);

                // Button index 0 is "Get new license..."; "Exit" is index 1 and also the default
                // button, so it only skips the browser launch.
                if (dialogResult == 0)
                {
                    // The user selected the first button. Display the
                    // products page.
                    Program.launch("http://acme.example/products");
                }

                // Terminate the application
                if(exitOnExpiredLicense)
                {
                    // Without this flag the method returns and the caller continues with an
                    // inactive status.
                    System.exit(1);
                }
            }
        }
    }
    
    /**
     * Lets the user use this preview release until the given expiration date.
     */
    public void allowPreviewUntil(Display display, Date expirationDate)
    {
        // Set default images for future message boxes
        Image[] icons = {
            ImageDescriptor.createFromFile(LicenseManager.class,
                "/t3/common/lic/gui/license_16x16.png").createImage(),
            ImageDescriptor.createFromFile(LicenseManager.class,
                "/t3/common/lic/gui/license_32x32.png").createImage(),
            ImageDescriptor.createFromFile(LicenseManager.class,
                "/t3/common/lic/gui/license_48x48.png").createImage(),
            ImageDescriptor.createFromFile(LicenseManager.class,
                "/t3/common/lic/gui/license_64x64.png").createImage()};
            // Set before either branch, so both the expired dialog and the acceptance dialog show
            // these icons.
            MessageDialog.setDefaultImages(icons);  
        
        // Show the message box that explains the situation
        if (expirationDate.before(new Date()))
        {
            // This release has expired
            MessageDialog messageDialog = new MessageDialog(
                display.getActiveShell(),
                "This Early Access Program preview has expired" ,
                null,
                "Thank you for participating in our Early Access Program and " +
                "using this preview release.\n\n" +
                "This preview release has expired, please visit " +
                "http://acme.example or contact us via support@acme.example to " +
                "find out whether a new preview release is available.",
                MessageDialog.INFORMATION,
                new String[]
                {
                    "Exit"
                }, 1);
            // The expired branch shows a single Exit button and then ends the process with status
            // 1, whatever the dialog returns.
            messageDialog.open();
            
            for (Image icon : icons)
            {
                icon.dispose();
            }
            MessageDialog.setDefaultImages(new Image[0]);
            System.exit(1);
        }
        else
        {
            // "Accept" is the first button label, and only a result of 0 lets the application
            // continue.
            int result = MessageDialogs.openDialog(
                    display.getActiveShell(),
                    "Early Access Program",
                    "Thank you for participating in our Early Access Program (EAP) " +
                    "and using this preview release.\n\n" +
                    "Warning: It is important to distinguish EAP from " +
                    "other pre-release software. Please note that the quality" +
                    " of EAP versions may vary. Do not use this EAP version " +
                    "for production.\n\n" +
                    "This EAP release will expire on: " +
                    expirationDate.toLocaleString(),
                    MessageDialog.INFORMATION,
                    "Accept",
                    "Exit",
                    true);

            // Remove the images
            for (Image icon : icons)
            {
                // Images are disposed on both branches once the dialog has closed.
                icon.dispose();
            }
            MessageDialog.setDefaultImages(new Image[0]);

            if (result != 0)
            {
                // The user pressed Exit
                System.exit(1);
            }
        }
    }
    
    /**
     * Sets the notification area so the LicenseManager can notify the users in
     * a non-intrusive manner on various occasions (such as, the license is
     * about to expire) via the provided status bar notification area.
     * @param notificationArea 
     */
    public void setNotificationArea(NotificationBar notificationArea)
    {
        // Reads the type set by verifyLicense, so this method must run after it; for
        // non-commercial use it returns before storing the area or touching any timer.
        if (licenseStatus.getLicenseType().equals(LicenseStatus.LicenseTypes.NON_COMMERCIAL))
        {
            //if the user uses a non commercial version, there is no expiration,
            //thus the status bar usage is blocked for these uses.
            return;
        }
        
        //No need to check if the notification area is disposed or not, since
        //this class is not responsible for its life cycle.
        this.notificationArea = notificationArea;
        
        // Cancelling the old timer keeps two timers from posting duplicate warnings.
        if (this.notificationTimer != null)
        {
            //Cancel the previous timer
            this.notificationTimer.cancel();
        }
        
        // A null area only cancels the current timer; no new one is started.
        if (notificationArea != null)
        {
            //A new notification area was supplied, so let's prepare the 
            //timer.
            this.notificationTimer = new Timer(
                "LicenseManager: Notifications", true);
            // A daemon timer does not keep the JVM alive. The first run is after 1000 ms, then
            // every 24*60*60*1000 = 86,400,000 ms, which is once a day.
            this.notificationTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try
                    {
                        // A java.util.Timer thread dies on an uncaught exception and cancels every
                        // future run, so catching here keeps the daily checks going.
                        updateNotifications();
                    }
                    catch (Throwable te)
                    {
                        //We don't want to crash our software on our user's face
                        //in case of a simple UI failure.
                        Logger.error(te, 
                            "Failed to update the notification area.");
                    }
                }
            }, 1000, 24 * 60 * 60 * 1000);
        }
    }
    
    /**
     * Updates the notification with the latest relevant information
     */
    private void updateNotifications()
    {
        // An empty message means nothing is posted; each branch that has nothing to say leaves it
        // empty.
        String message = "";
        switch (licenseStatus.getLicenseType())
        {
            // These license types never expire, so no warning applies.
            case NONE:
            case NON_COMMERCIAL:
                //If there is no license or it is non-commercial, we don't
                //want to display any messages.
                return;
            case REGISTERED:
                RegisteredLicense registeredLicense =
                    licenseStatus.getRegisteredLicense();
                if (registeredLicense != null)
                {
                   // Applies the same end-of-day extension as verifyLicense, so both agree on when
                   // the period ends.
                   DateTime time = new DateTime(
                       registeredLicense.getValidUntil());
                   time = time.plusHours(23);
                   time = time.plusMinutes(59);
                   
                   // Inactive registered licenses get no heads-up here; their state was already
                   // reported when they were verified.
                   if (licenseStatus.isActive())
                   {
                        //If the software is currently active, we want to offer
                        //a heads-up...
                       Duration duration = new Duration(
                           new DateTime().getMillis(), time.getMillis());
                        // getStandardDays truncates the duration to whole days, so 20 days and 5
                        // hours count as 20; warnings are shown only for values 0 through 28.
                        if (duration.getStandardDays() > 28 ||
                                duration.getStandardDays() < 0)
                        {
                             //No message if the license expires in more than
                             //4 weeks or has already expired.
                             return;
                        }
                        
                        StringBuilder messageBuilder = new StringBuilder();
                        
                        if (registeredLicense.isTimeBombMode())
                        {
                            messageBuilder.append("Your license will expire ");
                        }
                        else
                        {
                            messageBuilder.append("Your update period will ");
                            messageBuilder.append("end ");
                        }
                        
                        // Maps days to wording: 0 gives "less than 24 hours", 1 gives "tomorrow",
                        // 2 to 13 give days, and 14 to 28 give whole weeks by integer division, so
                        // 27 days reads as "in 3 weeks".
                        if (duration.getStandardDays() < 1)
                        {
                            messageBuilder.append("in less than 24 hours.");
                        }
                        else if (duration.getStandardDays() < 2)
                        {
                            messageBuilder.append("tomorrow.");
                        }
                        else if (duration.getStandardDays() < 14)
                        {
                            messageBuilder.append("in ");
                            messageBuilder.append(duration.getStandardDays());
                            messageBuilder.append(" days.");
                        }
                        else
                        {
                            messageBuilder.append("in ");
                            messageBuilder.append(
                                duration.getStandardDays() / 7);
                            messageBuilder.append(" weeks.");
                        }
                        
                        // Only licenses with an update period get the note that updates stop;
                        // time-bomb licenses already say "expire".
                        if (!registeredLicense.isTimeBombMode()) {
                            messageBuilder.append(" You will not be able to " +
                                    "benefit from further software updates " +
                                    "after your update period has ended.");
                        }
                        
                        // The link is written as an HTML anchor inside the message text handed to
                        // the notification entry.
                        messageBuilder.append(" Please visit <a href=\"");
                        messageBuilder.append("http://acme.example/products/");
                        messageBuilder.append("\">");
                        messageBuilder.append("http://acme.example/products");
                        messageBuilder.append("</a> to renew your license.");
                        message = messageBuilder.toString();
                    }
                }
                break;
            case TRIAL:
                TrialLicense trialLicense = licenseStatus.getTrialLicense();
                
                if (trialLicense != null)
                {
                    // An expired trial produces no message, because verifyLicense has already made
                    // it inactive.
                    if (!trialLicense.isExpired())
                    {
                        int daysRemaining = trialLicense.getDaysRemaining();
                    
                        // A value of 0 means the last partial day, 1 to 7 give a day count, and 8
                        // or more produce no warning.
                        if (daysRemaining == 0)
                        {
                            message = 
                                "Your trial license will expire in less than " +
                                "24 hours. Please visit " +
                                "<a href=\"http://acme.example/products/\">" +
                                "http://acme.example/products</a> to obtain a full " +
                                "license or contact us at " +
                                "<a href=\"mailto:support@acme.example\">" +
                                "support@acme.example</a> " +
                                "to extend your trial period.";
                        }
                        else if (daysRemaining < 8)
                        {
                            message = "Your trial license will expire in " +
                                daysRemaining + " days. Please visit " +
                                "<a href=\"http://acme.example/products/\">" +
                                "http://acme.example/products</a> to obtain a full " +
                                "license or contact us at " +
                                "<a href=\"mailto:support@acme.example\">" +
                                "support@acme.example</a> " +
                                "to extend your trial period.";
                        }
                    }
                }
                break;
        }
        
        // Guava's isNullOrEmpty skips both the initial empty value and any branch that left the
        // message unset.
        if (!Strings.isNullOrEmpty(message))
        {
            //we have a message to display...
            NotificationEntry entry = new NotificationEntry();
            // Every license warning uses the red entry color.
            entry.color = NotificationEntry.NotificationEntryColors.RED;
            entry.message = message;
            
            // This runs on the timer thread, so the entry is handed to the SWT UI thread with
            // asyncExec; the disposal check avoids posting to a closed bar.
            if (null != this.notificationArea &&
                    !this.notificationArea.isDisposed())
            {
                //display it!
                this.notificationArea.
                    getDisplay().asyncExec(() -> {
                        // The lambda reads the notificationArea field at the moment it runs on the
                        // UI thread.
                        notificationArea.notify(entry);
                    });
            }
        }
    }
}
