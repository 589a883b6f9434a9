package unnamed;

/**
 * Формат записи персонажа:
 * 4(int) - id персонажа
 * 2(short) - длина имени персонажа
 *  (UTF-строка) - имя
 * 2(short) - уровень
 * 1(byte) - флаг
 * Т.е. этот класс нужен для того, чтобы "зазипить" вышеперичисленные данные
 * в некоторый объект:
 */

public final class CharacterRecord {
    public int key = 0;
    public String name;
    public short level = 0;
    public boolean flagged;

    public CharacterRecord() {
        name = "";
        flagged = false;
    }

    /**
     * Инициализирует поля записи персонажа данными считанными из
     * переданного массива(начиная с переданной позиции).
     *
     * @param data   массив из которого считываются данные
     * @param offset позиция в массиве с которой начинается запись представляемая данным объектом
     * @return length of this record at data
     */
    public final int readFrom(byte[] data, int offset) {
        // Record layout: int key, short name length, name bytes, short level, flag byte. A 5-byte
        // name gives 4+2+5+2+1 = 14.
        int ofs = offset;
        key = BinaryIo.readInt(data, ofs);
        ofs += 4;

        // Masked so that a length of 0x8000 or more is not read as negative.
        int nameLength = BinaryIo.readShort(data, ofs) & 0xFFFF;
        name = ChatClient.readString(data, ofs + 2, nameLength);
        ofs += 2 + nameLength; // - 2 на рзмер поля длина имени

        level = BinaryIo.readShort(data, ofs);
        ofs += 2;
        // Only the value 1 sets the flag; any other byte clears it.
        flagged = data[ofs++] == 1;
        return ofs - offset;
    }

    /**
     * Returns string representation of the object
     *
     * @return string representation of the object
     */
    public final String toString() {
        return new StringBuffer().append(name).append(" (").append(level).append(")").toString();
    }

}
