/*
 * A modal dialog that collects a license key as multi-line text, either typed or pasted from the
 * clipboard. The text is copied into licenseKey only when OK is pressed, so getLicenseKey returns
 * the entered text after OK and null after Cancel or closing.
 */
package t3.common.lic.gui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class NewLicenseDialog extends SmartSizeDialogBase
{
	private Text text;
	private String licenseKey;
	
	public NewLicenseDialog(Shell parentShell) {
		super(parentShell);
		
		this.setBlockOnOpen(true);
		// The shell can be closed and resized, has a title bar, and blocks input to the whole
		// application while open.
		this.setShellStyle(SWT.CLOSE | SWT.TITLE | SWT.RESIZE | SWT.APPLICATION_MODAL);
	}

	@Override
	protected Control createDialogArea(final Composite parent) 
	{
		// Reuses the parent window's icons when it has any.
		Image[] images = getParentShell().getImages();
		if(null != images) {
			getShell().setImages(images);
		}
		getShell().setText("License Management - Import new license");
		
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(2).equalWidth(false).create());
		// The minimum size keeps the text box usable when the dialog is shrunk.
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).minSize(450, 250).create());
		
		Label lblPasteLicenseKey = new Label(container, SWT.NONE);
		lblPasteLicenseKey.setText("Paste your license key into the box below:");
		
		Button btnPaste = new Button(container, SWT.NONE);
		btnPaste.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.RIGHT, SWT.CENTER).span(1, 1).grab(false, false).create());
		btnPaste.setText("&Paste");
		btnPaste.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// A clipboard is opened on each click and disposed right after reading.
					Clipboard cb = new Clipboard(parent.getDisplay());
					TextTransfer transfer = TextTransfer.getInstance();
					String data = (String) cb.getContents(transfer);
					cb.dispose();
					// getContents returns null when the clipboard holds no text.
					if (null == data) {
						MessageDialog.openInformation(parent.getShell(), "Information", "The clipboard doesn't contain any text.");
					} else {
						text.setText(data);
					}
				} catch (Throwable t) {
						MessageDialog.openInformation(parent.getShell(), "Information", "Couldn't read from the clipboard:\n\n" + t.getMessage());
				}
			}
		});
		
		text = new Text(container, SWT.MULTI | SWT.BORDER);
		// A Courier font at the same height as the text box's default font.
		final Font font = new Font(parent.getDisplay(), new FontData("Courier",
				text.getFont().getFontData()[0].getHeight(), SWT.NORMAL));
		text.setFont(font);
		// The font was created here, so it is released together with the text box.
		text.addDisposeListener(e -> font.dispose());
		text.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).span(2, 1).grab(true, true).create());

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button btnOk = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		btnOk.setFocus();
	}

	@Override
	protected void okPressed()
	{
		// Read before super.okPressed() closes the dialog and disposes the text box.
		licenseKey = text.getText();
		super.okPressed();
	}
	
	public String getLicenseKey()
	{
		return licenseKey;
	}
}
