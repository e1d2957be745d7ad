/*
 * A dialog that shows the non-commercial license terms as a column of wrapped text blocks and
 * keeps OK disabled until the user ticks a confirmation checkbox. createDialogArea creates a bold
 * variant of the container font, uses it for headings and the checkbox, and a dispose listener on
 * the shell releases it. A caller learns the user's choice from the value open() returns.
 */
package t3.common.lic.gui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import t3.utils.gui.dialogs.SmartSizeDialogBase;
import t3.utils.swt.DpiGridDataFactory;
import t3.utils.swt.DpiGridLayoutFactory;

public class NonCommercialConfirmDialog extends SmartSizeDialogBase 
{
	/**
	 * Stays null when the container font has no font data; every use checks for that first.
	 */
	private Font boldFont = null;
	Button btnCheckbox;
	
	protected NonCommercialConfirmDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		newShell.setText("Non-Commercial License");
		newShell.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// The font may never have been created, or may already be disposed.
				if(null != boldFont && !boldFont.isDisposed()) {
					boldFont.dispose();
				}
			}
		});
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		
		FontData[] fontData = container.getFont().getFontData();
		if (fontData.length > 0) {
			// Bold copy of the first font data entry, with the same face and height.
			boldFont = new Font(Display.getDefault(), fontData[0].getName(), fontData[0].getHeight(), SWT.BOLD);
		}
		
		// The 550 width hint gives the wrapping labels a width to wrap against; without it each
		// block would stay on one long line.
		container.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).hint(550, SWT.DEFAULT).grab(true, true).create());
		container.setLayout(DpiGridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false).spacing(10,10).margins(20, 20).create());
		
		addTextBlock(container, true, "Is your use non-commercial?");
		addTextBlock(container, false, "The non-commercial license is valid for non-commercial and personal use only. Use is non-commercial only if it is in no manner primarily intended for or directed toward commercial advantage or private monetary compensation.");
		addTextBlock(container, true, "When does non-commercial use not apply?");
		addTextBlock(container, false, "Running 3T MongoChef with a non-commercial license is not permitted in commercial environments.\n"
										+"It is also not permitted if your use is in some sense commercial. Examples of commercial uses include:\n"
										+"- you are using 3T MongoChef to work on your company's project from home on your personal machine,\n"
										+"- you are a student and you are using 3T MongoChef for your work as a freelancer,\n"
										+"- you are using 3T MongoChef in your spare time to work on a side project and you are getting paid for it.\n");
		addTextBlock(container, false, "In such cases you will need a commercial license.");
		addTextBlock(container, true, "Not sure?");
		addTextBlock(container, false, "Contact us and explain your intended use in detail, and we will then confirm whether a non-commercial license applies.");
		
		// A blank row separates the terms from the checkbox.
		new Label(container, SWT.NONE);
		btnCheckbox = new Button(container, SWT.CHECK | SWT.WRAP);
		btnCheckbox.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());
		if(null != boldFont) {
			btnCheckbox.setFont(boldFont);
		}
		btnCheckbox.setText("I confirm that I will use 3T MongoChef solely for non-commercial purposes.");
		btnCheckbox.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// OK follows the checkbox, so unticking it disables OK again.
				getButton(IDialogConstants.OK_ID).setEnabled(btnCheckbox.getSelection());
			}
		});
		return container;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// JFace builds the button bar after the dialog area, so OK exists by the time the checkbox
		// can be clicked. It starts disabled to match the unticked checkbox.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
	}
	
	/**
	 * Adds one wrapped label that fills the column width; a heading is bold only if the bold font
	 * exists.
	 */
	private void addTextBlock(Composite parent, boolean bold, String content)
	{
		Label lbl = new Label(parent, SWT.WRAP);
		lbl.setLayoutData(DpiGridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).grab(true, false).create());
		lbl.setText(content);
		if(bold && null != boldFont) {
			lbl.setFont(boldFont);
		}
		
	}
}
