package unnamed;

/**
 *<B> The symbol sets that the input forms allow, one string for each flag:
 *    1 digits, 2 Latin letters, 4 Cyrillic letters, 8 space and punctuation
 *    (it holds every character of the smiley codes).</B>
 */
public final class SymbolTables {

    /**
     *<B> the symbol sets of the flags 1, 2, 4 and 8, in that order.</B>
     */
    public static final String symbolSets[]= {
        "0123456789",
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz",
        "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя",
        " .,!?:;-_()[]{}<>'\"*/\\|=@%#&+~^$"
    };
}
