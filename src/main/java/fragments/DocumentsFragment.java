/*
 * Lists the dokumenty rows linked to the document in "esale:ID". The condition picks each _id that
 * appears as uidpowiazania in a dokumenty_powiazania row whose uiddokumentu is that id.
 */
package fragments;

import com.mayer.esale3.R;

/**
 * Lists the documents linked to one document.
 */
public final class DocumentsFragment extends ReadOnlyListFragment {

    @Override
    protected String getRowCondition() {
        return "_id IN (SELECT uidpowiazania FROM dokumenty_powiazania WHERE uiddokumentu = ?)";
    }

    @Override
    protected String getRowArg() {
        return String.valueOf(getArguments().getLong("esale:ID"));
    }

    @Override
    protected int getEmptyText() {
        return R.string.empty_documents;
    }

    @Override
    protected int getEmptyIcon() {
        return R.drawable.ic_description_96dp;
    }

    @Override
    protected String getTableName() {
        return "dokumenty";
    }
}
