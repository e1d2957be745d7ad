/*
 * Shows a modal dialog in which the user picks exactly one of two license modes using two check
 * boxes that the listeners keep mutually exclusive. createDialogArea sets up the shell icons, the
 * title image, the info text and both boxes, and createContents then disables OK until exactly one
 * box is ticked. Ticking the non-commercial box opens a confirmation dialog and unticks the box
 * again unless it is confirmed. okPressed records the chosen mode for getLicenseMode, and the
 * images created here are disposed together with the shell.
 */
package t3.common.lic.gui;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class SelectLicenseModeDialog extends TitleAreaDialog {
    /**
     * Possible results of the dialog, stored in licenseMode when OK is accepted.
     */
    public enum LicenseModes {
        NONCOMMERCIAL,
        TRIAL
    }

    private Image titleImage;
    private ArrayList<Image> iconImages;
    private Button btnNonCommercial;
    private Button btnTrial;
    private Button okButton;
    /**
     * Stays null until okPressed accepts a selection, so it is still null after Cancel or after
     * closing the window.
     */
    private LicenseModes licenseMode;

    public LicenseModes getLicenseMode() {
        return licenseMode;
    }

    public SelectLicenseModeDialog(Shell parentShell) {
        super(parentShell);
        setHelpAvailable(false);
        // Because open() blocks until the dialog closes, a caller can read getLicenseMode right
        // after open returns Window.OK.
        setBlockOnOpen(true);
    }

    @Override
    protected Control createContents(final Composite parent) {
        // The button bar is built inside super.createContents after createDialogArea, so the OK
        // button exists only from here on; with both boxes unticked at start, OK begins disabled.
        Control contents = super.createContents(parent);
        okButton = getButton(IDialogConstants.OK_ID);
        setOKButtonState();
        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // we need to dispose our images!
        getShell().addDisposeListener(new DisposeListener() {

            @Override
            public void widgetDisposed(DisposeEvent e) {
                // Both fields are null-checked because the listener is registered before any image
                // is created.
                if (null != titleImage) {
                    titleImage.dispose();
                }
                if (null != iconImages) {
                    for (Image img : iconImages) {
                        img.dispose();
                    }
                }

            }
        });

        // set the shell icons
        iconImages = new ArrayList<>(4);
        // The resources are resolved relative to LicenseManagerWindow, and the four icon sizes let
        // the platform pick a fitting one for each place the shell icon appears.
        iconImages.add(ImageDescriptor.createFromFile(LicenseManagerWindow.class, "/t3/common/lic/gui/license_16x16.png").createImage());
        iconImages.add(ImageDescriptor.createFromFile(LicenseManagerWindow.class, "/t3/common/lic/gui/license_32x32.png").createImage());
        iconImages.add(ImageDescriptor.createFromFile(LicenseManagerWindow.class, "/t3/common/lic/gui/license_48x48.png").createImage());
        iconImages.add(ImageDescriptor.createFromFile(LicenseManagerWindow.class, "/t3/common/lic/gui/license_64x64.png").createImage());
        getShell().setImages(new Image[]{iconImages.get(0), iconImages.get(1), iconImages.get(2), iconImages.get(3)});

        // set the shell title
        getShell().setText("Example Vendor");
        // setTitleImage does not take ownership, so this image is kept in a field and disposed by
        // the shell's dispose listener.
        titleImage = ImageDescriptor.createFromFile(LicenseManagerWindow.class, "/t3/common/lic/gui/license_75x66.png").createImage();
        setTitleImage(titleImage);
        setTitle("License Selection");

        // main container
        Composite area = (Composite) super.createDialogArea(parent);

        // create the main container for the group
        Composite container = new Composite(area, SWT.NONE);
        // layout
        container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(5, 15).margins(15, 15).create());
        // The 650 width hint gives the wrapping label below a fixed width to wrap against.
        container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).hint(650, SWT.DEFAULT).grab(true, true).create());

        Label lblInfo = new Label(container, SWT.WRAP);
        lblInfo.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
        // The 14-day period also appears in the trial check box text, so the two numbers must be
        // changed together.
        lblInfo.setText(String.format("Select the preferred license model. You can activate the free non-commercial license for personal use. " +
                "The non-commercial license has no limitations in functionality. In commercial environments the trial license should be used. The " +
                "trial license allows you to use this tool without any limitations for a period of %d days.", 14));

        // Check boxes rather than radio buttons, so both can be unticked; exclusivity comes only
        // from the two selection listeners.
        btnNonCommercial = new Button(container, SWT.CHECK);
        btnNonCommercial.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).indent(10, 20).grab(false, false).create());
        btnNonCommercial.setText("Free personal, non-commercial license.");
        btnNonCommercial.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean selected = btnNonCommercial.getSelection();
                if (selected) {
                    // The trial box is cleared before confirmation, so declining the confirmation
                    // leaves both boxes unticked and OK disabled.
                    btnTrial.setSelection(false);

                    // now, open dialog that asks us if we really have a personal non-commercial use case...
                    NonCommercialConfirmDialog dialog = new NonCommercialConfirmDialog(getShell());
                    // The nested confirmation dialog blocks here until the user closes it.
                    int result = dialog.open();
                    if (Window.OK != result) {
                        btnNonCommercial.setSelection(false);
                    }
                }

                // Also runs when a box is unticked, so OK is disabled again as soon as neither box
                // is ticked.
                setOKButtonState();
            }
        });

        btnTrial = new Button(container, SWT.CHECK);
        btnTrial.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).indent(10, 0).grab(false, false).create());
        btnTrial.setText(String.format("Free %d-day trial license for commercial purposes / I have a license key.", 14));
        btnTrial.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean selected = btnTrial.getSelection();
                if (selected) {
                    // Unticking the trial box needs no extra step; the state update below then
                    // disables OK.
                    btnNonCommercial.setSelection(false);
                }

                setOKButtonState();
            }
        });

        // set default focus
        btnTrial.setFocus();


        // final packing
        container.pack(true);

        return area;
    }

    @Override
    protected void okPressed() {

        // exactly one mode must be selected
        boolean validState = btnNonCommercial.getSelection() ^ btnTrial.getSelection();
        // Keeps the dialog open with no mode stored unless exactly one box is ticked.
        if (!validState) {
            return;
        }

        // After the guard exactly one of these two checks is true, so licenseMode is assigned
        // once.
        if (btnTrial.getSelection()) {
            licenseMode = LicenseModes.TRIAL;
        }

        if (btnNonCommercial.getSelection()) {
            licenseMode = LicenseModes.NONCOMMERCIAL;
        }

        // Closes the dialog with the OK return code only after licenseMode has been set.
        super.okPressed();
    }

    /**
     * Called from createContents and from both selection listeners, so it relies on the OK button
     * already existing.
     */
    private void setOKButtonState() {
        // OK is allowed only if exactly one of the controls is selected
        boolean enabled = btnNonCommercial.getSelection() ^ btnTrial.getSelection();
        getButton(IDialogConstants.OK_ID).setEnabled(enabled);
    }
}
