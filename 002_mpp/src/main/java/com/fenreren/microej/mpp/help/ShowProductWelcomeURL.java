package com.fenreren.microej.mpp.help;

import com.fenreren.microej.mpp.Activator;
import com.fenreren.microej.mpp.branding.IBrandingService;
import com.fenreren.microej.mpp.webbrowser.MicroEJWebBrowserEditor;

import java.net.MalformedURLException;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * This class is an action that will try to get the Welcome Page URL (using {@link IBrandingService}) and display the
 * URL if it exists.
 * <p>
 * Information page must be displayed in a MicroEJWebBrowserEditor
 */
public class ShowProductWelcomeURL extends Action implements IWorkbenchWindowActionDelegate {

	@Override
	public void run(IAction action) {
		// The service is looked up on each run, so a branding service registered after startup is
		// still found.
		IBrandingService brandingService = PlatformUI.getWorkbench().getService(IBrandingService.class);
		// Without a registered branding service the action does nothing and logs nothing.
		if (brandingService != null) {
			String welcomePageUrl = brandingService.getWelcomePageUrl();

			// Both failures are only logged, so a bad URL or an editor that cannot open never
			// reaches the user as an error dialog.
			try {
				MicroEJWebBrowserEditor.open(welcomePageUrl, true);
			} catch (PartInitException e) {
				Activator.getDefault().logError(e.getMessage(), e);
			} catch (MalformedURLException e) {
				Activator.getDefault().logError(e.getMessage(), e);
			}
		}
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void init(IWorkbenchWindow window) {
	}

}
