package activities;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mayer.esale3.R;

import content.ThemeUtils;

import widget.NavigationDrawerToggle;

/**
 * Help viewer: a navigation drawer picks a section and a WebView shows the matching bundled HTML
 * page. The checked drawer item follows whatever page actually starts loading, not the item that
 * was tapped.
 */
public final class HelpActivity extends app.BaseActivity
				  implements NavigationView.OnNavigationItemSelectedListener {

	private Toolbar toolbar;
	private WebView browser;
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	
	private ActionBarDrawerToggle drawerToggle;
	
	/**
	 * Kept in a field so the same client instance stays installed on the browser for the whole
	 * activity life.
	 */
	private HelpWebViewClient pageClient;
	/**
	 * Id of the section whose page is loaded. The onNavigationItemSelected early return depends on
	 * it, and it survives recreation through the "esale:content" key.
	 */
	private int checkedItemId;

	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.activity_help);
		
		// Обратимся к корневым элементам интерфейса.
		// Найдем тулбар, используемый как панель действий.
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// Найдем компонент построения веб-страниц, который
		// будет использоваться для отображения содержимого
		// справки.
		browser = (WebView) findViewById(R.id.browser);
		// Найдем корневую разметку, реализующую механизм
		// выезжающей навигационной панели.
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Найдем компонент пользовательского интерфейса,
		// отображающий навигационную левосторонюю панель.
		navigationView = (NavigationView) findViewById(R.id.navigation);
		
		setSupportActionBar(toolbar);
		// Установим классом, отслеживающим действия
		// пользователя, сам экран просмотра справки,
		// так как любое новое нажатие в навигационной
		// панели загружает новую страницу справки.
		navigationView.setNavigationItemSelectedListener(this);
		// Создадим веб-клиент, обрабатывающий событие
		// загрузки новой страницы для того, чтобы отслеживать
		// откуда пришла страница и в соответствии с этим
		// выбрать соответствующее местоположение в навигационной
		// панели.
		pageClient = new HelpWebViewClient();
		// Создадим компонент, соединяющий тулбар с
		// навигационной панелью.
		drawerToggle = new NavigationDrawerToggle(this, drawerLayout,
				toolbar);
		
		// Установим рисунок тени, который появляется
		// при выезде левой навигационной панели.
		drawerLayout.setDrawerShadow(R.drawable.shadow_drawer_left,
				Gravity.START);
		// Установим слушатель, который отвечает за
		// срабатывание событий переключений состояний
		// выезжающей навигационной панели.
		drawerLayout.addDrawerListener(drawerToggle);
		// Установим класс, отслеживающий события
		// перемещения, ссылок и загруки страниц.
		browser.setWebViewClient(pageClient);
		// Укажем, чтобы полосы прокрутки рисовались
		// поверх содержимого страницы.
		browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Установим цвет фона, чтобы веб-страницы
		// чтобы перед загрузкой они не показывали белым.
		browser.setBackgroundColor(ThemeUtils.resolveColor(this,
				android.R.attr.windowBackground, 0));
		
		// On recreation the WebView restores its own history and page, so nothing is loaded here.
		// Loading a URL as well would replace the restored page.
		if (savedState != null) {
			// Загрузим прежнее состояние содержимого
			// веб-страниц.
			browser.restoreState(savedState);
			// Получим идентификатор раздела выбранного пользователем.
			checkedItemId = savedState.getInt("esale:content",
					R.id.menu_item_introduction);
		} else {
			// Очистим кеш.
			browser.clearCache(true);
			// Получим идентификатор раздела, для которого следует
			// загружать соответствующую страницу справки.
			final int identifier = getIntent().getIntExtra("com.mayer.esale3.b2b.extra.CONTENT", R.id.menu_item_introduction);
			// Загрузим страницу справки.
			browser.loadUrl(urlForMenuId(identifier));
			// Выделим соответстующий раздел.
			checkedItemId = identifier;
		}
	}
	
	/**
	 * The key written here must match the one read in onCreate, or the checked section falls back
	 * to the introduction.
	 */
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Сохраним идентификатор выбранного пользователем раздела.
		outState.putInt("esale:content",
				checkedItemId);
		// Сохраним состояние содержимого веб-страниц.
		browser.saveState(outState);
	}
	
	/**
	 * pauseTimers and resumeTimers act on all WebViews in the process, not just this one, so the
	 * two calls must stay paired.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Приостановим таймеры обозревателя при уходе в фоновый режим.
		browser.pauseTimers();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Возобновим таймеры обозревателя при переходе на передний план.
		browser.resumeTimers();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Применим настройки кнопки переключения панели.
		if (drawerToggle != null)
			drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Обновим конфигурацию переключателя навигационной панели.
		if (drawerToggle != null)
			drawerToggle.onConfigurationChanged(newConfig);
	}
	
	/**
	 * After destroy() the browser must not be touched again. No other lifecycle callback here uses
	 * it once the window is detached.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Разрушим экранный компонент обозревателя страниц.
		browser.destroy();
	}
	
	/**
	 * While the start drawer is open, Back is used up by that branch and never reaches the default
	 * handling.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout != null) {
			// Если навигационная панель открыта,
			// то следует закрыть ее.
			if (drawerLayout.isDrawerVisible(Gravity.START)) {
				drawerLayout.closeDrawer(Gravity.START);
				return;
			}
		}
		super.onBackPressed();
	}
	
	/**
	 * Always returns true, so the tapped item is shown as handled even when the same section is
	 * tapped again.
	 */
	@Override
	public boolean onNavigationItemSelected(final MenuItem item) {
		// Получим идентификатор выбранного пользователем
		// раздела.
		final int identifier = item.getItemId();
		// Пользователь нажал на текущем выбранный пункт,
		// не следует ничего делать.
		if (checkedItemId == identifier)
			return true;
		
		if (drawerLayout != null)
			drawerLayout.closeDrawers();

		// Загрузим новую страницу справки и далее
		// по цепочке событий будет вызван метод,
		// который обновит информаци о том, какой раздел
		// справки теперь загружен.
		browser.loadUrl(urlForMenuId(identifier));
		
		return true;
	}
	
	/**
	 * Called from onPageStarted. A URL with no known section yields -1, which is stored as the
	 * checked id.
	 */
	public void updateCheckedItem(final String url) {
		// Получим идентификатор раздела, страница для которого
		// загружена.
		final int identifier;
		identifier = menuIdForUrl(url);
		// Обновим состояние пунктов.
		checkedItemId = identifier;
		navigationView.setCheckedItem(identifier);
	}
	
	/**
	 * Several menu ids share one page. For example, every preferences item and most module items
	 * load help_modules_documents.html. Unknown ids give about:blank.
	 */
	private static String urlForMenuId(final int menuItemId) {
		switch (menuItemId) {
		case R.id.menu_item_modules_history:
			return "file:///android_res/raw/help_modules_history.html";
		case R.id.menu_item_modules_documents:
		case R.id.menu_item_modules_merchandise:
		case R.id.menu_item_modules_warehouses:
		case R.id.menu_item_modules_accounts:
		case R.id.menu_item_modules_companies:
		case R.id.menu_item_modules_reports:
		case R.id.menu_item_modules_exchange:
		case R.id.menu_item_modules_messages:
		case R.id.menu_item_transaction_header:
			return "file:///android_res/raw/help_modules_documents.html";
		case R.id.menu_item_modules_clients:
			return "file:///android_res/raw/help_modules_clients.html";
		case R.id.menu_item_introduction:
			return "file:///android_res/raw/help_introduction.html";
		case R.id.menu_item_preferences_general:
		case R.id.menu_item_preferences_exchange:
		case R.id.menu_item_preferences_printers:
		case R.id.menu_item_preferences_printer_fiscal:
		case R.id.menu_item_preferences_printer_pdf:
		case R.id.menu_item_preferences_printer_commands:
		case R.id.menu_item_preferences_barcodes:
		case R.id.menu_item_preferences_backup:
			return "file:///android_res/raw/help_modules_documents.html";
		}
		return "about:blank";
	}
	
	/**
	 * Reverse of urlForMenuId, but a shared page maps back to a single id. Choosing
	 * menu_item_preferences_general loads the documents page, and the drawer then checks
	 * menu_item_modules_documents. Null or any other URL, including about:blank, gives -1.
	 */
	private static int menuIdForUrl(final String url) {
		if (url == null)
			return -1;
		switch (url) {
		case "file:///android_res/raw/help_introduction.html":
			return R.id.menu_item_introduction;
		case "file:///android_res/raw/help_modules_documents.html":
			return R.id.menu_item_modules_documents;
		case "file:///android_res/raw/help_modules_clients.html":
			return R.id.menu_item_modules_clients;
		case "file:///android_res/raw/help_modules_history.html":
			return R.id.menu_item_modules_history;
		}
		return -1;
	}
	
	/**
	 * Inner class so page-start events can reach updateCheckedItem on the enclosing activity.
	 */
	private final class HelpWebViewClient extends WebViewClient {
		
		public HelpWebViewClient() {
		}
		
		/**
		 * Runs for every page that starts loading, including links followed inside the help pages,
		 * so the drawer stays in step with in-page navigation.
		 */
		@Override
		public void onPageStarted(WebView view, String url,
				Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			updateCheckedItem(url);
		}
		
	}
	
}
