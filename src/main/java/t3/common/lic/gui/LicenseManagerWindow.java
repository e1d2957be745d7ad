/*
 * A modal title-area dialog that shows the installed license in read-only text fields and offers
 * two actions: importing a new license and deleting the current one. Neither action changes
 * license data here; both are passed to the ControllerCallbacks object given to registerCallbacks,
 * which must be set before the user can press either button. The controller answers by calling
 * updateLicenseStatus to refill the fields, or showError to report a failure. create() builds the
 * widgets, centres the shell over its parent and makes the resulting size the minimum.
 */
package t3.common.lic.gui;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.common.lic.LicenseStatus;
import t3.common.lic.RegisteredLicense;
import t3.utils.gui.ImageSource;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;
import t3.utils.swt.SwtUtils;

public class LicenseManagerWindow extends TitleAreaDialog {
	/**
	 * Read-only fields filled only by updateLicenseStatus; they exist only after createDialogArea
	 * has run, so status updates must come after create().
	 */
	private Text tbCustomerName;
	private Text tbCompanyName;
	private Text tbExpirationDate;
	private Text tbLicensedUsers;
	private Text tbStatus;
	
	private Image titleImage;
	/**
	 * Holds the four window icon sizes loaded in createDialogArea.
	 */
	private ArrayList<Image>iconImages;
	private Image smallIconImage;

	Button btnImportNewLicense;
	/**
	 * Kept as a field so enableLicenseManagement can switch it on or off as the license type
	 * changes.
	 */
	Button btnDeleteCurrentLicense;
	
	/**
	 * Receives import and delete requests; it is null until registerCallbacks is called.
	 */
	private ControllerCallbacks controller;
	
	/**
	 * Create the dialog.
	 * @param parentShell
	 */
	public LicenseManagerWindow(Shell parentShell) {
		super(parentShell);
		this.setHelpAvailable(false);
		// open() does not return until the dialog is closed.
		this.setBlockOnOpen(true);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}
	
    @Override
    public void create() {
        super.create();
        // Runs after super.create() so the shell's bounds are final when it is centred over the
        // parent.
        updatePosition();
        // The user can enlarge the dialog but not shrink it below the size it has after creation.
        getShell().setMinimumSize(getShell().getSize());
    }
	
    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        // Shrinks or grows the shell to the preferred size of the widgets just created.
        getShell().pack(true);
        return contents;
    }
	
	@Override
	protected Control createDialogArea(final Composite parent) {
		getShell().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
			}
		});
		
		// Several sizes let the platform choose the best-fitting icon for each place the window is
		// shown.
		iconImages = new ArrayList<>(4);
		iconImages.add(ImageSource.getImage("/t3/common/lic/gui/license_16x16.png"));
		iconImages.add(ImageSource.getImage("/t3/common/lic/gui/license_32x32.png"));
		iconImages.add(ImageSource.getImage("/t3/common/lic/gui/license_48x48.png"));
		iconImages.add(ImageSource.getImage("/t3/common/lic/gui/license_64x64.png"));
		getShell().setImages(new Image[] {iconImages.get(0), iconImages.get(1), iconImages.get(2), iconImages.get(3)});
		getShell().setText("License Management");
		setTitle("License Management"); 
		setMessage("Review and edit your installed 3T license.");
		
		titleImage = ImageSource.getImage("/t3/common/lic/gui/license_75x66.png");
		setTitleImage(titleImage);
		
		// The base class's area holds the title-area content; a nested container gets its own
		// three-column grid: an empty indent column, a caption and a field.
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(3).equalWidth(false).margins(10, 10).create());
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).create());
		
		Label lblLicensedFor = new Label(container, SWT.NONE);
		// The heading spans all three columns, so the grid starts each following row at the indent
		// column.
		lblLicensedFor.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).span(3,1).grab(false, false).create());
		
		lblLicensedFor.setText("This software is licensed for:");
		
		// Blank first cell that indents the caption row below the heading; each later "empty cell"
		// label fills the indent column of the following row the same way.
		new Label(container, SWT.NONE);
		
		Label lblCustomerName = new Label(container, SWT.NONE);
		lblCustomerName.setText("Customer name:");
		
		tbCustomerName = new Text(container, SWT.BORDER);
		tbCustomerName.setEditable(false);
		tbCustomerName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
		
		new Label(container, SWT.NONE);//empty cell;
		
		Label lblCompanyName = new Label(container, SWT.NONE);
		lblCompanyName.setText("Company name:");
		
		tbCompanyName = new Text(container, SWT.BORDER);
		tbCompanyName.setEditable(false);
		tbCompanyName.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
		
		new Label(container, SWT.NONE);//empty cell;

		Label lblExpirationDate = new Label(container, SWT.NONE);
		lblExpirationDate.setText("Expiration date:");
		
		tbExpirationDate = new Text(container, SWT.BORDER);
		tbExpirationDate.setEditable(false);
		tbExpirationDate.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
		
		new Label(container, SWT.NONE);//empty cell;
		
		Label lblLicensedUsers = new Label(container, SWT.NONE);
		lblLicensedUsers.setText("Licensed Users:");
		
		tbLicensedUsers = new Text(container, SWT.BORDER);
		tbLicensedUsers.setEditable(false);
		tbLicensedUsers.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
		
		new Label(container, SWT.NONE);//empty cell;
		
		Label lblLicenseStatus = new Label(container, SWT.NONE);
		lblLicenseStatus.setText("License status:");
		
		tbStatus = new Text(container, SWT.BORDER);
		tbStatus.setEditable(false);
		tbStatus.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(true, false).create());
		
		// Indent cell for the action row, so the two-column composite below covers the caption and
		// field columns.
		new Label(container, SWT.NONE);//empty cell;

		Composite composite = new Composite(container, SWT.NONE);
		// Each row pairs an action button with its explanation text.
		composite.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).spacing(15, 15).margins(0, 10).create());
		composite.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(2, 1).grab(false, true).create());
		
		btnImportNewLicense = new Button(composite, SWT.NONE);
		btnImportNewLicense.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
		btnImportNewLicense.setText("&Import new license");
		btnImportNewLicense.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				importNewLicense();
			}
		});
		
		Link lblImportNewLicense = new Link(composite, SWT.WRAP);
		// The 400 width hint makes the link text wrap instead of widening the dialog.
		lblImportNewLicense.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).hint(400, SWT.DEFAULT).span(1, 1).grab(true, false).create());
		// %n inserts the platform line separator between the two sentences.
		lblImportNewLicense.setText(String.format("Use this option to import your new license key.%nLicense keys can be obtained at <a href=\"http://vendor.example/products\">http://vendor.example/products</a>"));
		lblImportNewLicense.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// e.text is the href of the clicked anchor; Program.launch hands it to the
				// operating system's default handler.
				Program.launch(e.text);
			}
		});
		
		btnDeleteCurrentLicense = new Button(composite, SWT.NONE);
		btnDeleteCurrentLicense.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).span(1, 1).grab(false, false).create());
		btnDeleteCurrentLicense.setText("Delete current license");
		btnDeleteCurrentLicense.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The controller is called only when the user confirms; it then refreshes the
				// fields through updateLicenseStatus.
				if(MessageDialog.openConfirm(parent.getShell(), "&Delete current license", "The installed license key will be deleted. Do you want to continue?")) {
					controller.deleteLicenseKey();
				}
			}
		});
		
		Label lblDeleteCurrentLicense = new Label(composite, SWT.WRAP);
		lblDeleteCurrentLicense.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).hint(400, SWT.DEFAULT).span(1, 1).grab(true, false).create());
		lblDeleteCurrentLicense.setText("Use this option to delete the installed license key.");

		return area;
		
	}

	/**
	 * Create contents of the button bar.
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// A single default OK button; there is no Cancel, so the dialog only closes this dialog.
		Button button = createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		button.setFocus();
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// 640 by 440 logical units are scaled to physical pixels for the current display
		// resolution.
		return new Point(SwtUtils.logical2PhysicalX(640), SwtUtils.logical2PhysicalY(440));
	}

	/**
	 * Opens the paste dialog modally over this window; the text is forwarded only on OK, so Cancel
	 * or closing the shell leaves the license unchanged. Parsing and error reporting are left to
	 * the controller.
	 */
	private void importNewLicense()
	{
		NewLicenseDialog dialog = new NewLicenseDialog(getShell());
		dialog.setBlockOnOpen(true);
		dialog.create();
		if(Window.OK == dialog.open()) {
			String licenseKey = dialog.getLicenseKey();
			controller.importNewLicenseDocument(licenseKey);
		}
	}

	public void registerCallbacks(ControllerCallbacks controller)
	{
		this.controller = controller;
	}

	public void showError(String message)
	{
		// Blocks until dismissed, with this dialog's shell as parent.
		MessageDialog.openError(getShell(), "Error", message);
	}

	/**
	 * Only Delete depends on the license state; Import stays enabled in every case.
	 */
	private void enableLicenseManagement(boolean enable)
	{
		btnDeleteCurrentLicense.setEnabled(enable);
	}
	
	/**
	 * Fills every field from licenseStatus. A null status clears all fields, shows a placeholder
	 * and disables Delete. Otherwise the status description is always shown and the license type
	 * decides the rest: REGISTERED fills all fields and enables Delete, TRIAL shows only the
	 * expiry date, and any other type clears the fields. Each branch sets every field, so nothing
	 * from an earlier call survives.
	 */
	public void updateLicenseStatus(LicenseStatus licenseStatus)
	{
		if(null == licenseStatus) {
			tbCustomerName.setText("");
			tbCompanyName.setText("");
			tbExpirationDate.setText("");
			tbLicensedUsers.setText("");
			tbStatus.setText("No license details");
			enableLicenseManagement(false);
			return;
		}
		tbStatus.setText(licenseStatus.getDescription());
		
		switch(licenseStatus.getLicenseType()) {
		
			case REGISTERED: {
				enableLicenseManagement(true);
				RegisteredLicense registeredLicense = licenseStatus.getRegisteredLicense();
				tbCustomerName.setText(registeredLicense.getCustomerName());
				tbCompanyName.setText(registeredLicense.getCustomerCompany());
				// A volume license shows a label instead of a count; otherwise the quantity is
				// shown, e.g. 5 becomes "5".
				if(registeredLicense.isVolumeLicensed()) {
					tbLicensedUsers.setText("Volume License");
				}
				else {
					tbLicensedUsers.setText("" + registeredLicense.getQuantity());
				}
					
				// FULL style in the default locale writes the weekday, day, month and year in
				// words.
				DateFormat formatter = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
				// The two modes differ only in wording: the license itself ends, or only the right
				// to updates does.
				if(registeredLicense.isTimeBombMode()) {
					tbExpirationDate.setText("Valid until "+formatter.format(registeredLicense.getValidUntil()));
				}
				else {
					tbExpirationDate.setText("Valid for all updates until "+formatter.format(registeredLicense.getValidUntil()));
				}
				break;
			}
			
			case TRIAL: {
				enableLicenseManagement(false);
				tbCustomerName.setText("");
				tbCompanyName.setText("");
				tbLicensedUsers.setText("");
				// Without an expiry date the field is cleared rather than left as it was.
				if(null != licenseStatus.getTrialLicense().getExpirationDate()) {
					DateFormat formatter = DateFormat.getDateInstance(DateFormat.FULL, Locale.getDefault());
					tbExpirationDate.setText("Free evaluation until "+formatter.format(licenseStatus.getTrialLicense().getExpirationDate()));
				}
				else {
					tbExpirationDate.setText("");
				}
				break;
			}
			
			default: {
				enableLicenseManagement(false);
				tbCustomerName.setText("");
				tbCompanyName.setText("");
				tbLicensedUsers.setText("");
				tbExpirationDate.setText("");
				break;
			}
		}
	}
	
	/**
	 * Centres the shell over its parent and does nothing until both shells exist. Example: parent
	 * at x=100 with width 1000 and a dialog width of 640 gives (1000 - 640) / 2 + 100 = 280. A
	 * dialog wider than its parent gets a smaller x, e.g. width 1200 gives 0.
	 */
	protected void updatePosition()
	{
		if (this.getParentShell() == null || this.getShell() == null)
			return;

		Rectangle parentBounds = this.getParentShell().getBounds();
		Rectangle ownBounds = this.getShell().getBounds();

		int locationX = parentBounds.width - ownBounds.width;
		locationX = (locationX / 2) + parentBounds.x;

		int locationY = (parentBounds.height - ownBounds.height) / 2 + parentBounds.y;

		this.getShell().setLocation(new Point(locationX, locationY));
	}

}
