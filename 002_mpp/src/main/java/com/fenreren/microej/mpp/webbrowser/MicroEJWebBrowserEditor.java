package com.fenreren.microej.mpp.webbrowser;

import com.fenreren.microej.mpp.Activator;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.browser.WebBrowserEditor;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;

/**
 * Sub-class of {@link WebBrowserEditor} to display WebBrowser with some extra features:
 * <ul>
 * <li>New Editor ID
 * <li>New Editor name/title
 * <li>New Editor image
 * </ul>
 */
@SuppressWarnings("restriction")
public class MicroEJWebBrowserEditor extends WebBrowserEditor {

	/**
	 * Editor id passed to IDE.openEditor in open; it has to match the id this editor is registered
	 * under.
	 */
	public static final String WEB_BROWSER_EDITOR_ID = "com.fenreren.microej.mpp.browser.editor";

	/**
	 * Open the given URL in a MicroEJ web browser editor.
	 *
	 * @param stringUrl
	 *            the URL to display
	 * @param maximizeEditor
	 *            true to maximize the editor after opening it
	 * @throws MalformedURLException
	 *             if the URL is not valid
	 * @throws PartInitException
	 *             if the editor could not be opened
	 */
	public static void open(String stringUrl, boolean maximizeEditor) throws MalformedURLException, PartInitException {

		// get active window page
		final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

		// Open a page in MicroEJEditor (Eclipse)
		WebBrowserEditorInput editorInput = new WebBrowserEditorInput(new URL(stringUrl));
		// The URL is parsed before the editor is opened, so a malformed URL throws before any
		// editor appears.
		IEditorPart editor = IDE.openEditor(page, editorInput, MicroEJWebBrowserEditor.WEB_BROWSER_EDITOR_ID);

		// inform
		Activator.getDefault().logInfo(String.format("Displaying '%s' in %s", stringUrl, MicroEJWebBrowserEditor.class.getSimpleName()));

		if (maximizeEditor) {
			// Maximizing happens after opening, so the new editor is the active part that gets
			// maximized.
			ActionFactory.IWorkbenchAction maximize = ActionFactory.MAXIMIZE.create(page.getWorkbenchWindow());
			maximize.run();
		}

		// give the focus
		if (editor != null) {
			// The editor may be null, so focus is only set when one was returned.
			editor.setFocus();
		}
	}

	/**
	 * The title and image are set here as well as in init, so they are in place before the
	 * workbench initializes the part.
	 */
	public MicroEJWebBrowserEditor() {
		// initialization
		changeImageAndTitle();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// super.init can set its own title and image, so they are set again afterwards to keep the
		// MicroEJ name and icon.
		super.init(site, input);

		// initialization
		changeImageAndTitle();
	}

	/**
	 * Change several fields to manipulate this Editor as a MicroEJ editor.
	 */
	private void changeImageAndTitle() {
		// change title
		setPartName("MicroEJ WebBrowser");

		// change icon
		ImageDescriptor id = ImageDescriptor.createFromFile(this.getClass(), "/images/microej_16x16.png");
		// Each call creates a new Image, so building the editor and then initializing it creates
		// two.
		setTitleImage(id.createImage());
	}
}
