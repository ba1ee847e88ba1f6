package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * The full content of one word or phrase as the games show it: the learned-language text and its
 * native translation, grammar (part of speech, number, gender, each as id, native name and
 * learned-language name), phoneme, transliteration, stress marks, prefix/suffix, media ids and
 * whether it is known. An empty entry (no-arg) has id 0 and no texts.
 */
public class PhraseEntry implements Serializable, Parcelable {

    public int wordId;
    public String translation;
    public String text;
    public int nativePosId, learnPosId;
    public String nativePos, learnPosNative, learnPos;
    public int nativeNumberId, learnNumberId;
    public String nativeNumber, learnNumberNative, learnNumber;
    public int nativeGenderId, learnGenderId;
    public String nativeGender, learnGenderNative, learnGender;
    public String nativeGenderShort, learnGenderShortNative, learnGenderShort;
    public String phoneme;
    public String transliteration;
    public int imageId;
    public int audioId;
    public String nativePrefix, nativeSuffix, prefix, suffix;
    public int animationId;
    public boolean learned;
    public String stressMarks;
    public int informal;
    public String phraseSpace;
    /** Where the game took the item from: topic (group), subtopic (category) and level. */
    public int groupId, categoryId, subtopicId, level;
    /** Content type: 2 word, 3 phrase. */
    public int type;

    public PhraseEntry() {
    }

    /** A word with its grammar. */
    public PhraseEntry(int wordId, String translation, String text,
                       int nativePosId, int learnPosId, String nativePos, String learnPosNative, String learnPos,
                       int nativeNumberId, int learnNumberId, String nativeNumber, String learnNumberNative, String learnNumber,
                       int nativeGenderId, int learnGenderId, String nativeGender, String learnGenderNative, String learnGender,
                       String nativeGenderShort, String learnGenderShortNative, String learnGenderShort,
                       String phoneme, String transliteration, int imageId, int audioId,
                       String nativePrefix, String nativeSuffix, String prefix, String suffix,
                       int animationId, boolean learned, String stressMarks) {
        this.wordId = wordId;
        this.translation = translation;
        this.text = text;
        this.nativePosId = nativePosId;
        this.learnPosId = learnPosId;
        this.nativePos = nativePos;
        this.learnPosNative = learnPosNative;
        this.learnPos = learnPos;
        this.nativeNumberId = nativeNumberId;
        this.learnNumberId = learnNumberId;
        this.nativeNumber = nativeNumber;
        this.learnNumberNative = learnNumberNative;
        this.learnNumber = learnNumber;
        this.nativeGenderId = nativeGenderId;
        this.learnGenderId = learnGenderId;
        this.nativeGender = nativeGender;
        this.learnGenderNative = learnGenderNative;
        this.learnGender = learnGender;
        this.nativeGenderShort = nativeGenderShort;
        this.learnGenderShortNative = learnGenderShortNative;
        this.learnGenderShort = learnGenderShort;
        this.phoneme = phoneme;
        this.transliteration = transliteration;
        this.imageId = imageId;
        this.audioId = audioId;
        this.nativePrefix = nativePrefix;
        this.nativeSuffix = nativeSuffix;
        this.prefix = prefix;
        this.suffix = suffix;
        this.animationId = animationId;
        this.learned = learned;
        this.stressMarks = stressMarks;
    }

    /** A phrase. */
    public PhraseEntry(int wordId, String translation, String text, String phoneme, String transliteration,
                       int imageId, int audioId, int informal, String phraseSpace, boolean learned, String stressMarks) {
        this.wordId = wordId;
        this.translation = translation;
        this.text = text;
        this.phoneme = phoneme;
        this.transliteration = transliteration;
        this.imageId = imageId;
        this.audioId = audioId;
        this.informal = informal;
        this.phraseSpace = phraseSpace;
        this.learned = learned;
        this.stressMarks = stressMarks;
    }

    public int getWordId() { return wordId; }

    public String getText() { return text; }

    public String getTranslation() { return translation; }

    public String getPhoneme() { return phoneme; }

    public String getTransliteration() { return transliteration; }

    public int getImageId() { return imageId; }

    public int getAudioId() { return audioId; }

    public String getPrefix() { return prefix; }

    public String getSuffix() { return suffix; }

    public String getPhraseSpace() { return phraseSpace; }

    public String getStressMarks() { return stressMarks; }

    public boolean isLearned() { return learned; }

    public int getId() { return wordId; }

    public int getEntryId() { return wordId; }

    /** The learned-language text. */
    public String getWord() { return text; }

    public String getPhrase() { return text; }

    public String getAnswerText() { return text; }

    /** The text in the course's other script (transliteration). */
    public String getScriptText() { return transliteration; }

    public String getAlternativeText() { return transliteration; }

    /** The article (prefix) of a word. */
    public String getArticle() { return prefix; }

    public int getSound() { return audioId; }

    public int getImage() { return imageId; }

    public int getImageName() { return imageId; }

    /** 1 when the image is animated. */
    public int getImageType() { return animationId != 0 ? 1 : 0; }

    public int getMediaType() { return getImageType(); }

    public int getGroupId() { return groupId; }

    public int getCategoryId() { return categoryId; }

    public int getSubtopicId() { return subtopicId; }

    public int getLevel() { return level; }

    public int getLevelId() { return level; }

    public String getVariant() { return transliteration; }

    public int getMediaData() { return imageId; }

    public int getType() { return type; }

    public int getItemType() { return type; }

    public int getSectionId() { return subtopicId; }

    public int getAudio() { return audioId; }

    // The word's grammar in the course language (learn*), and its names in the interface language
    // (learn*Native), as the report screens show them.
    public int getPartOfSpeechId() { return learnPosId; }

    public String getPartOfSpeech() { return learnPos; }

    public String getTranslatedPartOfSpeech() { return learnPosNative; }

    public int getGenderId() { return learnGenderId; }

    public String getGender() { return learnGender; }

    public String getTranslatedGender() { return learnGenderNative; }

    public int getNumberId() { return learnNumberId; }

    public String getNumber() { return learnNumber; }

    public String getTranslatedNumber() { return learnNumberNative; }

    public String getTranscription() { return phoneme; }

    public int getFormality() { return informal; }

    /** 1 when the item is learned. */
    public int getState() { return learned ? 1 : 0; }

    /** Words of one grammar group (same part of speech and gender) share the key. */
    public String getGroupKey() { return learnPosId + "_" + learnGenderId; }

    /** Handed between screens (key "wpDescription") as its serialized form. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PhraseEntry> CREATOR = new Creator<PhraseEntry>() {
        @Override
        public PhraseEntry createFromParcel(Parcel in) {
            return (PhraseEntry) in.readSerializable();
        }

        @Override
        public PhraseEntry[] newArray(int size) {
            return new PhraseEntry[size];
        }
    };
}
