package hints;

import com.norvotix.utils.ProductPurchase;

/**
 * One choice in the hint shop and in the game package picker: either a Play in-app game package
 * (type 2: its product, price text and the easy/smart hints it gives) or a pack of hints bought
 * with flowers (type 4 easy, 5 smart: the number of hints and the flowers it costs).
 */
public class HintOption {

    public final int hintType;
    public final ProductPurchase productPurchase;
    public final String text;
    public final int numberA;
    public final int numberB;
    public final int numberC;
    public final int numberD;
    public boolean selected;

    /** A game package: easyHints and smartHints are the two values of its remote config array. */
    public HintOption(ProductPurchase productPurchase, String price, int easyHints, int smartHints, boolean selected) {
        this.hintType = 2;
        this.productPurchase = productPurchase;
        this.text = price;
        this.numberA = 0;
        this.numberB = 0;
        this.numberC = easyHints;
        this.numberD = smartHints;
        this.selected = selected;
    }

    /** A pack of hintCount hints of hintType bought for requiredFlowers flowers. */
    public HintOption(int hintType, int requiredFlowers, int hintCount, boolean selected) {
        this.hintType = hintType;
        this.productPurchase = null;
        this.text = null;
        this.numberA = hintCount;
        this.numberB = requiredFlowers;
        this.numberC = 0;
        this.numberD = 0;
        this.selected = selected;
    }

    public int getHintType() {
        return hintType;
    }

    public ProductPurchase getProductPurchase() {
        return productPurchase;
    }

    public String getText() {
        return text;
    }

    public int getNumberA() {
        return numberA;
    }

    public int getNumberB() {
        return numberB;
    }

    public int getNumberC() {
        return numberC;
    }

    public int getNumberD() {
        return numberD;
    }

    public int getHintCount() {
        return numberA;
    }

    public int getRequiredFlowers() {
        return numberB;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
