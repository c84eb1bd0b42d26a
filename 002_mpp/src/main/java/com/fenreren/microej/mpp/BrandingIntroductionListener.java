package com.fenreren.microej.mpp;

import com.fenreren.microej.mpp.branding.IBrandingService;
import com.fenreren.microej.mpp.utils.NetworkUtils;
import com.fenreren.microej.mpp.webbrowser.MicroEJWebBrowserEditor;

import java.net.MalformedURLException;

import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroPart;

/**
 * {@link IWindowListener} used to display a welcome message when opening the
 * platform IDE.
 */
public class BrandingIntroductionListener implements IWindowListener {

	private final Activator defaultActivator;

	public BrandingIntroductionListener() {
		// The activator is captured once at construction, so this listener should be created only
		// after the plug-in has started.
		this.defaultActivator = Activator.getDefault();
	}

	@Override
	public void windowActivated(IWorkbenchWindow window) {
		// Activation is handled the same as opening, because a window can open before it has an
		// active page; the first activation with a page then shows the welcome content.
		windowOpened(window);
	}

	@Override
	public void windowDeactivated(IWorkbenchWindow window) {
		// Nothing to do
	}

	@Override
	public void windowClosed(IWorkbenchWindow window) {
		// Nothing to do
	}

	@Override
	public void windowOpened(IWorkbenchWindow window) {
		// With no active page, nothing happens and the listener stays registered for a later open
		// or activation event.
		IWorkbenchPage activePage = window.getActivePage();
		if (activePage != null) {
			// We need a non-null page, so the windowActivated is needed to
			// handle the case where we're not called on an opened page.
			showWelcomeInformation(activePage);
			// Stop listening once the welcome page has been handled
			IWorkbench workbench = PlatformUI.getWorkbench();
			// The listener removes itself after the first window with a page, so the welcome page
			// is shown at most once per session.
			workbench.removeWindowListener(this);
		}
	}

	/**
	 * Show Eclipse MicroEJ's welcome page (from Branding) in the provided page.
	 * 
	 * @param activePage
	 *            the active page to show the welcome page to
	 */
	private void showWelcomeInformation(IWorkbenchPage activePage) {
		// Get branding attachment BrandingService if it's available
		String url = getWelcomeBrandingUrl();
		if (url == null) {
			return;
		}

		// Nothing is shown when the URL cannot be reached.
		boolean reachable = NetworkUtils.isReachable(url);
		if (!reachable) {
			return;
		}

		// url is valid and reachable: show it
		showBrandingWelcomePage(activePage, url);
	}

	/**
	 * Gets the welcome page's URL or null if no branding service is available
	 * 
	 * @return the welcome page's URL or null if no branding service is available
	 */
	private String getWelcomeBrandingUrl() {
		// get IBrandingService
		IBrandingService bs = PlatformUI.getWorkbench().getService(IBrandingService.class);
		// get brand welcome url
		if (bs != null) {
			return bs.getWelcomePageUrl();
		}
		// With no branding service registered, no welcome page is shown.
		return null;
	}

	/**
	 * Show the provided URL as a new editor on the provided page.
	 * 
	 * @param activePage
	 *            the page to show the URL to
	 * @param url
	 *            the URL to show
	 */
	private void showBrandingWelcomePage(IWorkbenchPage activePage, String url) {
		try {
			IIntroPart welcomeIntro = PlatformUI.getWorkbench().getIntroManager().getIntro();

			// Any standard intro part is closed first so the branded page takes its place.
			if (welcomeIntro != null) {
				PlatformUI.getWorkbench().getIntroManager().closeIntro(welcomeIntro);

				defaultActivator.logInfo(String.format("Closing welcome introduction"));
			}

			// Open URL
			MicroEJWebBrowserEditor.open(url, true);

		} catch (MalformedURLException | PartInitException e) {
			// Open failures are logged only; startup continues without the welcome page.
			defaultActivator.logError(e.getMessage(), e);
		}
	}
}
