package activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mayer.esale3.R;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

import app.adapter.TabPagerAdapter;
import app.dialog.DialogListener;
import app.dialog.MessageDialog;
import app.dialog.QuantityDialog;
import app.dialog.SpecDepositDialog;
import app.dialog.SpecPriceDialog;
import data.ChangeListener;
import data.DocumentLine;
import data.DocumentSession;
import data.DocumentType;
import data.DocumentValidator;
import data.DocumentValidator.ValidationIssue;
import data.PlaceRecord;
import data.Product;
import data.SalesDocument;
import fragments.DocumentHeaderFragment;
import fragments.PromotionsFragment;
import fragments.TransactionAccountsFragment;
import fragments.TransactionItemsFragment;
import fragments.TransactionMerchandiseFragment;

/**
 * The document editor. It owns the DocumentSession that its pages and the line dialogs share:
 * a new document (extras DOCUMENT_TYPE, ENTITY_ID, ACCOUNT_ID, DOCUMENT_HISTORY), a stored one
 * (DOCUMENT_ID) or the one left in the recovery file. Every change of the document is written to
 * the recovery file until the document is saved or discarded.
 */
public final class TransactionActivity extends app.BaseActivity
        implements DocumentSession.SessionOwner, DialogListener, ChangeListener {

    /**
     * Created in onCreate before super.onCreate and never replaced, so the pages and dialogs
     * reading it through getSession all share one document.
     */
    private DocumentSession session;
    private TabPagerAdapter pagerAdapter;
    private ViewPager pager;

    @Override
    public DocumentSession getSession() {
        return session;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The document is ready before super.onCreate, which restores the pages that read it. A
        // document left in the recovery file (recreation or a crash) comes back first.
        session = new DocumentSession(this);
        if (savedInstanceState != null || session.hasRecoveryFile()) {
            session.loadRecovery();
        } else if (intent.hasExtra("com.mayer.esale3.b2b.extra.DOCUMENT_ID")) {
            session.loadDocument(intent.getLongExtra("com.mayer.esale3.b2b.extra.DOCUMENT_ID", -1L));
        } else if (intent.hasExtra("com.mayer.esale3.b2b.extra.REALIZATION_ID")) {
            // An order realized as the chosen type at the chosen price level (see saveDocument).
            session.realize(intent.getLongExtra("com.mayer.esale3.b2b.extra.REALIZATION_ID", -1L),
                    (DocumentType) intent.getSerializableExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE"),
                    intent.getIntExtra("com.mayer.esale3.b2b.extra.PRICE_NUMBER", 0));
        } else {
            // ACCOUNT_ID is the receivable a cash document settles; -1 means none.
            session.createDocument((DocumentType) intent.getSerializableExtra("com.mayer.esale3.b2b.extra.DOCUMENT_TYPE"),
                    intent.getStringExtra("com.mayer.esale3.b2b.extra.ENTITY_ID"),
                    intent.getLongExtra("com.mayer.esale3.b2b.extra.ACCOUNT_ID", -1L));
            PlaceRecord history = intent.getParcelableExtra("com.mayer.esale3.b2b.extra.DOCUMENT_HISTORY");
            // The extra is optional. Without it the new document starts with no imported items.
            if (history != null)
                session.importItems(history);
        }
        // The load and the import happen before this activity observes the session, so this
        // explicit write is what puts them in the recovery file.
        session.saveRecovery();
        session.addObserver(this);

        pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_tabs);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        pager = (ViewPager) findViewById(R.id.pager);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);

        DocumentType type = session.getDocument().type;
        toolbar.setTitle(type.getName(getResources()));
        setSupportActionBar(toolbar);

        // The header page is always first. Value types add merchandise and items, KP and KW add
        // accounts, and promotions come only for the types the profile lists.
        pagerAdapter.addTab(DocumentHeaderFragment.class, 0, R.string.title_header, R.menu.transaction_header_menu);
        if (type.isValueType()) {
            pagerAdapter.addTab(TransactionMerchandiseFragment.class, 0, R.string.title_merchandise, 0);
            pagerAdapter.addTab(TransactionItemsFragment.class, 0, R.string.title_items, 0);
        }
        if (type == DocumentType.KP || type == DocumentType.KW)
            pagerAdapter.addTab(TransactionAccountsFragment.class, 0, R.string.title_accounts, R.menu.transaction_accounts_context_menu);
        if (session.getSettings().getPromotionalTypes().contains(type))
            pagerAdapter.addTab(PromotionsFragment.class, 0, R.string.title_promotions, R.menu.transaction_promotions_context_menu);
        // Every page stays alive, since each one observes the session.
        pager.setOffscreenPageLimit(Integer.MAX_VALUE);
        pager.setAdapter(pagerAdapter);
        tabs.setupWithViewPager(pager);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // also the changes that notify nobody, such as the suspended flag
        session.saveRecovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detached so that later changes of the session no longer rewrite the recovery file
        // through a destroyed activity.
        session.removeObserver(this);
    }

    /**
     * A keyboard-wedge scanner of the merchandise page takes the keys of a code before the views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The first merchandise page that consumes the key ends the dispatch. A null entry of the
        // list fails the instanceof test and is passed over.
        for (Fragment page : getSupportFragmentManager().getFragments())
            if (page instanceof TransactionMerchandiseFragment && ((TransactionMerchandiseFragment) page).dispatchKeyEvent(event))
                return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onChanged(int property) {
        // Any change of any property rewrites the whole recovery file.
        session.saveRecovery();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.transaction_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_save:
                saveDocument();
                return true;
            case R.id.menu_item_help:
                startActivity(new Intent(this, HelpActivity.class)
                        .putExtra("com.mayer.esale3.b2b.extra.CONTENT", R.id.menu_item_transaction_header));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // With the profile's leave lock a document can only be left by saving it.
        if (session.getSettings().isDocumentLeaveLock()) {
            Snackbar.make(pager, R.string.toast_document_leave_locked, Snackbar.LENGTH_LONG).show();
            return;
        }
        // Repeated back presses show at most one abort question.
        if (getSupportFragmentManager().findFragmentByTag("dialog:abort") == null)
            new MessageDialog().show(getSupportFragmentManager(), "dialog:abort");
    }

    /**
     * Opens the line dialog of the document type: a new line of the product, or the given line.
     * A scanned code hands on the fields read from it (plu, quantity, value) and the action after
     * a scan as the dialog's arguments; else args is null.
     */
    public void openLineDialog(Product product, DocumentLine line, Bundle args) {
        // A second request while a line dialog is open, such as a double tap or another scan, is
        // dropped.
        if (getSupportFragmentManager().findFragmentByTag("dialog:item") != null)
            return;
        DocumentType type = session.getDocument().type;
        DialogFragment dialog;
        // The checks run in this order, so a type that is both quantity based and a deposit type
        // gets the quantity dialog.
        if (type.isQuantityBased()) {
            QuantityDialog quantityDialog = new QuantityDialog();
            if (line != null) quantityDialog.setItem(line);
            else quantityDialog.setMerchandise(product);
            dialog = quantityDialog;
        } else if (type.isDepositType()) {
            SpecDepositDialog depositDialog = new SpecDepositDialog();
            if (line != null) depositDialog.setItem(line);
            else depositDialog.setMerchandise(product);
            dialog = depositDialog;
        } else {
            SpecPriceDialog priceDialog = new SpecPriceDialog();
            if (line != null) priceDialog.setEditingItem(line);
            else priceDialog.setMerchandise(product);
            dialog = priceDialog;
        }
        // Null args leave the dialog without arguments.
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "dialog:item");
    }

    /**
     * Checks the parties of the document, as the header asks after a party is picked, and shows
     * the errors and warnings found.
     */
    public void validateDocument() {
        Set<ValidationIssue> fields = DocumentValidator.requiredFields(session.getDocument().type);
        // EnumSet.range follows declaration order and includes both ends, so only the issues from
        // ENTITY_PRIMARY to ENTITY_TIN are kept.
        fields.retainAll(EnumSet.range(ValidationIssue.ENTITY_PRIMARY, ValidationIssue.ENTITY_TIN));
        DocumentValidator.ValidationResult result = new DocumentValidator(session).validate(fields, false);
        // Errors come first in the message, then warnings.
        ArrayList<ValidationIssue> issues = new ArrayList<>(result.errors);
        issues.addAll(result.warnings);
        showIssues(issues);
    }

    private void showIssues(ArrayList<ValidationIssue> issues) {
        // When nothing is found, no dialog appears.
        if (issues.isEmpty())
            return;
        StringBuilder text = new StringBuilder();
        // One issue per line. The separator goes before every issue but the first, so there is no
        // leading blank line.
        for (ValidationIssue issue : issues)
            text.append(text.length() > 0 ? "\n" : "").append(issue.getDescription(getResources(), session.getDocument().type));
        Bundle args = new Bundle(1);
        args.putString("message", text.toString());
        MessageDialog dialog = new MessageDialog();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "dialog:validation");
    }

    /**
     * Validates the document with the fields its type requires, numbers it and stores it, split
     * by type where the type asks; the caller gets RESULT_OK.
     */
    private void saveDocument() {
        SalesDocument document = session.getDocument();
        DocumentValidator.ValidationResult result = new DocumentValidator(session).validate(
                DocumentValidator.requiredFields(document.type), false);
        // Only errors stop the save. Warnings are neither shown nor blocking here.
        if (!result.errors.isEmpty()) {
            showIssues(result.errors);
            return;
        }
        session.updateDocument(document, false);
        SalesDocument[] parts = session.splitByType(document);
        if (parts != null) {
            // Each part is stored as a document of its own.
            for (SalesDocument part : parts)
                session.getDatabase().saveDocument(part, session.getSettings());
        }
        // The realized order, and with it its reservation, goes once its document is saved, when
        // the realization dialog asked so.
        if (getIntent().getBooleanExtra("com.mayer.esale3.b2b.extra.REMOVE_RESERVATION", false))
            session.getDatabase().deleteDocument(getIntent().getLongExtra("com.mayer.esale3.b2b.extra.REALIZATION_ID", -1L), session.getSettings());
        // the save also writes the history and the amounts due, so every list reloads
        session.getDatabase().notifyChanged();
        // Detaching comes before the delete, so no later change of the session can write the
        // recovery file again.
        session.removeObserver(this);
        session.deleteRecovery();
        // RESULT_OK is set before finish so that it reaches the caller.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onDialogCreated(DialogFragment dialog) {
        switch (dialog.getTag()) {
            case "dialog:abort": {
                MessageDialog messageDialog = (MessageDialog) dialog;
                messageDialog.setTitleRes(R.string.title_question);
                messageDialog.setMessage(R.string.message_document_cancel);
                // No is the default, so an accidental confirm does not throw the document away.
                messageDialog.setDefaultButton(DialogInterface.BUTTON_NEGATIVE);
                messageDialog.setPositiveText(R.string.button_yes);
                messageDialog.setNegativeText(R.string.button_no);
                messageDialog.setCancelOnTouchOutside(true);
                messageDialog.setListener(this);
                break;
            }
            case "dialog:validation": {
                MessageDialog messageDialog = (MessageDialog) dialog;
                messageDialog.setTitleRes(R.string.title_error);
                // The text comes from the arguments set in showIssues, so a restored dialog shows
                // it again.
                messageDialog.setMessage(dialog.getArguments().getString("message"));
                messageDialog.setPositiveText(R.string.button_ok);
                messageDialog.setCancelOnTouchOutside(true);
                messageDialog.setListener(this);
                break;
            }
        }
    }

    @Override
    public void onButtonClick(DialogFragment dialog, int which) {
        // Every button closes the dialog. Only Yes on the abort question discards the document.
        dialog.dismiss();
        if ("dialog:abort".equals(dialog.getTag()) && which == DialogInterface.BUTTON_POSITIVE) {
            session.removeObserver(this);
            session.deleteRecovery();
            // No setResult here, so the caller gets the default RESULT_CANCELED.
            finishEditor();
        }
    }

    @Override
    public void onItemClick2(DialogFragment dialog, AdapterView<?> parent, View view, int position, long id) {
    }
}
