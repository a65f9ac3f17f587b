/*
 * Plain data holder for one wallet tied to a contract: its id and name, its credit as a number and
 * as display text, and whether it is the default wallet. Instances travel inside
 * CPWalletsOptionData.
 */
package pl.prinodex.cpgo.Media.Payments;

public class CPWallet {
    private String contractId;
    private String contractName;
    /**
     * Numeric credit; creditText is kept separately and is not derived from this value here.
     */
    private int credit;
    private String creditText;
    private boolean defaultWallet;

    public String getContractId() {
        return contractId;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public String getCreditText() {
        return creditText;
    }

    public void setCreditText(String creditText) {
        this.creditText = creditText;
    }

    public boolean isDefaultWallet() {
        return defaultWallet;
    }

    public void setDefaultWallet(boolean defaultWallet) {
        this.defaultWallet = defaultWallet;
    }
}
