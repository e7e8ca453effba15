package org.renritro.client.ui;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

import org.renritro.client.SafeClient;
import org.renritro.client.SpentTokenCache;
import org.renritro.client.XMLToken;

/**
 * The safe's tokens. A token is available when it bears the publisher's signature and is not
 * committed to a request whose reply is awaited; spent tokens leave the table and go to the
 * spent-token cache until they have left the safe's folder too.
 */
public class TokenTableModel extends AbstractTableModel
{
    // what one token costs, in grams of gold (see BuyTokensAction)
    private static final Double M_TokenValue = Double.valueOf(0.0005);
    private static final String M_TokenAsset = "GAU";

    private final String[] M_ColumnNames = new String[] { "Serial", "Value", "Asset", "Issuer", "Valid" };

    private ArrayList<XMLToken> m_Tokens;
    private ArrayList<XMLToken> m_Committed = new ArrayList<XMLToken>();

    // signature check result per token
    private HashMap<XMLToken,Boolean> m_Valid = new HashMap<XMLToken,Boolean>();

    private SafeClient m_Plugin;


    public TokenTableModel(ArrayList<XMLToken> tokens, SafeClient plugin)
    {
        m_Plugin = plugin;
        m_Tokens = new ArrayList<XMLToken>();
        mergeTokens(tokens);
    }


    // replace the tokens by a freshly read list; commits of tokens still there stay
    public void mergeTokens(ArrayList<XMLToken> tokens)
    {
        m_Tokens = new ArrayList<XMLToken>(tokens);
        m_Committed.retainAll(m_Tokens);
        HashMap<XMLToken,Boolean> valid = new HashMap<XMLToken,Boolean>();
        for (XMLToken tok : m_Tokens)
        {
            Boolean ok = m_Valid.get(tok);
            if (ok == null)
            {
                ok = Boolean.valueOf(tok.checkSignature(m_Plugin.getLoginSecrets().getVPKey()));
            }
            valid.put(tok, ok);
        }
        m_Valid = valid;
        fireTableDataChanged();
    } // --- end of mergeTokens() ---


    private boolean isAvailable(XMLToken tok, String issuer)
    {
        return (issuer == null || issuer.isEmpty() || tok.getIssuer().equals(issuer))
               && !m_Committed.contains(tok) && Boolean.TRUE.equals(m_Valid.get(tok));
    }


    // number of available tokens of an issuer (of any issuer for null or "")
    public int getAvailableCount(String issuer)
    {
        int cnt = 0;
        for (XMLToken tok : m_Tokens)
        {
            if (isAvailable(tok, issuer))
            {
                cnt++;
            }
        }
        return cnt;
    } // --- end of getAvailableCount() ---


    public ArrayList<XMLToken> getAvailableTokens(int count)
    {
        return getAvailableTokens(count, null);
    }


    // count available tokens of the issuer, or null when there are fewer
    public ArrayList<XMLToken> getAvailableTokens(int count, String issuer)
    {
        ArrayList<XMLToken> avail = new ArrayList<XMLToken>(count);
        for (XMLToken tok : m_Tokens)
        {
            if (avail.size() == count)
            {
                break;
            }
            if (isAvailable(tok, issuer))
            {
                avail.add(tok);
            }
        }
        return (avail.size() < count) ? null : avail;
    } // --- end of getAvailableTokens() ---


    // mark tokens as used by a pending request; tokens not in the safe are ignored
    public void commitTokens(ArrayList<XMLToken> tokens)
    {
        for (XMLToken tok : tokens)
        {
            if (m_Tokens.contains(tok) && !m_Committed.contains(tok))
            {
                m_Committed.add(tok);
            }
        }
        fireTableDataChanged();
    } // --- end of commitTokens() ---


    public void uncommitTokens(ArrayList<XMLToken> tokens)
    {
        m_Committed.removeAll(tokens);
        fireTableDataChanged();
    }


    // the tokens were taken by the publisher or the SDS (null: the committed ones)
    public void spendTokens(ArrayList<XMLToken> tokens)
    {
        ArrayList<XMLToken> spent = new ArrayList<XMLToken>((tokens == null) ? m_Committed : tokens);
        SpentTokenCache stc = m_Plugin.getTokenCache();
        String vsNo = m_Plugin.getLoginSecrets().getVSnumber();
        for (XMLToken tok : spent)
        {
            stc.recordToken(tok, vsNo);
        }
        m_Tokens.removeAll(spent);
        m_Committed.removeAll(spent);
        fireTableDataChanged();
    } // --- end of spendTokens() ---


    public ArrayList<XMLToken> getCommittedTokens()
    {
        return new ArrayList<XMLToken>(m_Committed);
    }


    public ArrayList<XMLToken> getAllTokens()
    {
        return new ArrayList<XMLToken>(m_Tokens);
    }


    public int getRowCount()
    {
        return m_Tokens.size();
    }


    public int getColumnCount()
    {
        return M_ColumnNames.length;
    }


    public String getColumnName(int col)
    {
        return M_ColumnNames[col];
    }


    public Class<?> getColumnClass(int col)
    {
        switch (col)
        {
            case 1: return Double.class;
            case 4: return Boolean.class;
            default: return String.class;
        }
    } // --- end of getColumnClass() ---


    public Object getValueAt(int row, int col)
    {
        XMLToken tok = m_Tokens.get(row);
        switch (col)
        {
            case 0: return tok.getSerial();
            case 1: return M_TokenValue;
            case 2: return M_TokenAsset;
            case 3: return tok.getIssuer();
            default: return m_Valid.get(tok);
        }
    } // --- end of getValueAt() ---
}
