/*
 * Pairs one CPWallet with the URL used to buy through it and a flag saying the purchase was
 * already made; PaymentTransaction keeps a list of these and picks one through
 * selectedWalletIndex.
 */
package pl.prinodex.cpgo.Media.Payments;

public class CPWalletsOptionData {
    private CPWallet cpWallet;
    private String buyUrl;
    private boolean alreadyPurchased;

    public CPWallet getCpWallet() {
        return cpWallet;
    }

    public void setCpWallet(CPWallet cpWallet) {
        this.cpWallet = cpWallet;
    }

    public String getBuyUrl() {
        return buyUrl;
    }

    public void setBuyUrl(String buyUrl) {
        this.buyUrl = buyUrl;
    }

    public boolean isAlreadyPurchased() {
        return alreadyPurchased;
    }

    public void setAlreadyPurchased(boolean alreadyPurchased) {
        this.alreadyPurchased = alreadyPurchased;
    }
}
