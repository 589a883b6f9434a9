package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChatMessage {
    public int height;
    public String author;
    public int authorColor;
    public String header;
    public int textColor;

    public String[] lines;
    public int[] lineX, lineY;
    public int[] smileyIds;
    public int[] smileyX, smileyY;

    public static int wrapWidth;
    public static int smileyWidth, smileyHeight;
    public static Font nameFont, headerFont, bodyFont;
    public static Image smileyImage;
    /**
     * Code string to cell index in the smiley image. Several spellings, including Cyrillic
     * look-alikes, map to one cell.
     */
    public static Hashtable smileyCodes = new Hashtable();

    static {
        smileyCodes.put(":)", new Integer(0));
        smileyCodes.put(":-)", new Integer(0));

        smileyCodes.put(";)", new Integer(1));
        smileyCodes.put(";-)", new Integer(1));

        smileyCodes.put(":(", new Integer(2));
        smileyCodes.put(":-(", new Integer(2));

        smileyCodes.put(":/", new Integer(3));
        smileyCodes.put(":-/", new Integer(3));
        smileyCodes.put(":\\", new Integer(3));
        smileyCodes.put(":-\\", new Integer(3));

        smileyCodes.put(":!", new Integer(4));
        smileyCodes.put(":-!", new Integer(4));

        smileyCodes.put(":P", new Integer(5));
        smileyCodes.put(":-P", new Integer(5));
        smileyCodes.put(":\u0420", new Integer(5)); // рус
        smileyCodes.put(":-\u0420", new Integer(5)); // рус

        smileyCodes.put("8)", new Integer(6));
        smileyCodes.put("8-)", new Integer(6));

        smileyCodes.put(":|", new Integer(7));
        smileyCodes.put(":-|", new Integer(7));

        smileyCodes.put("]:>", new Integer(8));
        smileyCodes.put("]:->", new Integer(8));

        smileyCodes.put("=-O", new Integer(9));
        smileyCodes.put("=O", new Integer(9));
        smileyCodes.put("=-0", new Integer(9));
        smileyCodes.put("=0", new Integer(9));
        // These re-put keys already present with the same value, so the map is unchanged.
        smileyCodes.put("=-O", new Integer(9));
        smileyCodes.put("=O", new Integer(9));

        smileyCodes.put(":*", new Integer(10));
        smileyCodes.put(":-*", new Integer(10));

        smileyCodes.put(":'(", new Integer(11));
        smileyCodes.put(":'-(", new Integer(11));

        smileyCodes.put(":X", new Integer(12));
        smileyCodes.put(":-X", new Integer(12));
        smileyCodes.put(":x", new Integer(12));
        smileyCodes.put(":-x", new Integer(12));
        smileyCodes.put(":\u0425", new Integer(12)); // рус
        smileyCodes.put(":-\u0425", new Integer(12)); // рус
        smileyCodes.put(":\u0445", new Integer(12)); // рус
        smileyCodes.put(":-\u0445", new Integer(12)); // рус

        smileyCodes.put(":D", new Integer(13));
        smileyCodes.put(":-D", new Integer(13));

        smileyCodes.put(":DRINK:", new Integer(14));
        smileyCodes.put(":drink:", new Integer(14));

        smileyCodes.put("@}->--", new Integer(15));
        smileyCodes.put("@}>--", new Integer(15));

        smileyCodes.put("@=", new Integer(16));

        smileyCodes.put("%)", new Integer(17));
        smileyCodes.put("%-)", new Integer(17));

        smileyCodes.put("O:-)", new Integer(18));
        smileyCodes.put("o:-)", new Integer(18));
        smileyCodes.put("\u041e:-)", new Integer(18)); // рус
        smileyCodes.put("\u043e:-)", new Integer(18)); // рус

        smileyCodes.put("\\m/", new Integer(19));
        smileyCodes.put("[:-)", new Integer(20));

        smileyCodes.put(":?:", new Integer(21)); // думает
        smileyCodes.put(":!:", new Integer(22));
        smileyCodes.put(":-[", new Integer(23)); // краснеет
        smileyCodes.put(":stop:", new Integer(24)); // запрещается и по латински и по русски
        smileyCodes.put(":STOP:", new Integer(24)); // запрещается и по латински и по русски
        smileyCodes.put(":\u0441\u0442\u043e\u043f:", new Integer(24)); // запрещается и по латински и по русски
        smileyCodes.put(":\u0421\u0422\u041e\u041f:", new Integer(24)); // запрещается и по латински и по русски
    }// init smileyCodes

    /**
     * Initiates all messages
     *
     * @param smileys   images with a set of smiley (5x5 grid)
     * @param nameFont  font to draw chat users' names
     * @param headerFont font to draw header
     * @param bodyFont  font to draw message's text
     * @param wrapWidth width of the one line to wrap
     */
    public static void init(Image smileys, Font nameFont, Font headerFont, Font bodyFont, int wrapWidth) {
        smileyImage = smileys;

        // The image is treated as a 5x5 grid, so cells are a fifth of each side. That allows ids
        // 0..24.
        smileyHeight = smileys.getHeight() / 5;
        smileyWidth = smileys.getWidth() / 5;

        ChatMessage.nameFont = nameFont;
        ChatMessage.headerFont = headerFont;
        ChatMessage.bodyFont = bodyFont;

        ChatMessage.wrapWidth = wrapWidth;
    }

    /**
     * Creates chat message and initiates all it's fields.
     * Layouts given text (wraps and encodes smiles).
     *
     * @param who         message's author nickname
     * @param header      header to show at the beginning of the message
     * @param authorColor color of the author's name
     * @param body        message body
     * @param mainColor   color of the message
     */
    public ChatMessage(String who, String header, int authorColor, String body, int mainColor) {
        this.author = who;
        this.header = header;

        // Total height is the header row plus the wrapped body, and the list relies on it for
        // scrolling.
        this.height = ChatMessage.headerFont.getHeight();

        this.authorColor = authorColor;
        this.height += layout(body, ChatMessage.bodyFont);

        this.textColor = mainColor;
    }

    /**
     * Wraps text and encodes smileys
     *
     * @param text
     * @param font
     * @return total height of the text
     */
    private int layout(String text, Font font) {
        // A null body adds no height, and lines and smiley arrays stay null.
        if (text == null)
            return 0;

        int result = 0, xPos = 0, yPos = 0;

        int curXStep = 0; // - ширина очередной буквы или смайла; используется для автоматического переноса текста
        int curLineWidth = 0; // - ширина набираемой строки

        try {
            Vector lineList = new Vector(); // - элементами вектора будут строки, которые мы выводим
            Vector xPosList = new Vector(); // - а в этих векторах хранятся параметры каждой строки:
            Vector yPosList = new Vector(); // - позиция x и y для вывода на экран

            Vector smileyList = new Vector(); // - векторы для вывода смайлов: номер смайла(в базе
            Vector smileyXList = new Vector(); // - в наборе) и координаты вывода
            Vector smileyYList = new Vector(); // -

            int lineHeight = font.getHeight(); // - высота текущей (выводимой) строки
            StringBuffer line = new StringBuffer(); // - формирует очередную выводимую строку

            String smiley = null; // - код смайла, если текущий смайл
            int nextSpaceIdx, nextNCRIdx; // - индекс пробела, служебного символа переноса
            String temp = null; // - временная строка - например, для определения ширины слова

            for (int idx = 0; idx < text.length(); ++idx) {

                char c;
                // несколько смайлов могут идти подряд
                do {
                    c = text.charAt(idx); // - просто текущий символ
                    curXStep = font.charWidth(c); // - ширина шага - это ширина шрифта

                    smiley = findSmileyAt(text, idx); // - проверка текста на наличие в нем смайла
                    if (smiley != null) {
                        // если смайл, то необходимо сначала закончить вывод
                        // текущей строки, добавив её в массив строк:
                        if (line.length() != 0) {
                            // Pending text is flushed first so the smiley is placed after it on
                            // the same row.
                            lineList.addElement(line.toString());
                            xPosList.addElement(new Integer(xPos));
                            yPosList.addElement(new Integer(yPos));
                            xPos += curLineWidth;
                            line.delete(0, line.length());
                            curLineWidth = 0;
                        }

                        // A smiley that would reach wrapWidth goes to the start of the next row.
                        if (xPos + smileyWidth >= wrapWidth) {
                            xPos = 0;
                            yPos += lineHeight;
                        }

                        smileyList.addElement(smileyCodes.get(smiley));
                        smileyXList.addElement(new Integer(xPos));
                        smileyYList.addElement(new Integer(yPos));
                        xPos += smileyWidth;

                        // The row grows to the taller of smiley and font height, so the next row
                        // clears the image.
                        lineHeight = ChatMessage.smileyHeight > font.getHeight() ?
                                ChatMessage.smileyHeight : font.getHeight();
                        idx += smiley.length();
                        if (idx >= text.length()) {
                            yPos += lineHeight;
                            break;
                        }
                    }//if there can be smiley
                } while (smiley != null);
                if (smiley != null)
                    break; // - текст закончился смайлом

                // если встретился служебный символ переноса строки (\n), то необходимо:
                // 1) вывести набранную (если она ненулевая) строку
                // 2) увеличить yPos на высоту шрифта
                // 3) обнулить xPos
                if (c == '\\' && idx + 1 < text.length() && text.charAt(idx + 1) == 'n') {
                    if (line.length() > 0) {
                        lineList.addElement(line.toString());
                        xPosList.addElement(new Integer(xPos));
                        yPosList.addElement(new Integer(yPos));
                        line.delete(0, line.length());
                    }
                    xPos = 0;
                    curLineWidth = 0;
                    yPos += lineHeight;
                    ++idx; // - чтобы в строку некорректных символов не занести
                    continue;
                }

                // обработка переноса строк по ширине. здесь:
                // 1) определяется ширина очередного слова (строка буков до следующего пробела)
                // (отдельно: ширина очередного символа: curXStep);
                // 2) ширина очередного слова сравнивается с остатком строки (wrapWidth - xPos);
                if (c == ' ') {
                    nextSpaceIdx = text.indexOf(' ', idx + 1);
                    nextNCRIdx = text.indexOf("\\n", idx + 1);
                    // Width of the space plus the following word and a trailing space, or the rest
                    // of the text if this is the last word.
                    temp = nextSpaceIdx >= 0 ?
                            new StringBuffer().append(text.substring(idx, nextSpaceIdx)).append(" ").toString() :
                            text.substring(idx);
                    curXStep = font.stringWidth(temp);
                    if (nextNCRIdx >= 0 && nextNCRIdx < nextSpaceIdx)
                        // если следующее стоит перенос строки, то записывать его еще не нужно
                        curXStep -= font.stringWidth("\\n");

                    // Wraps before a word that won't fit. A word wider than a whole row is skipped
                    // here and broken per character below.
                    if (xPos + curLineWidth + curXStep >= wrapWidth && curXStep < wrapWidth) {
                        // если остаток строки не подходит, строка затэрминирована, курсор
                        // возвращается в начало следующей строки
                        line.append(c);

                        lineList.addElement(line.toString());
                        xPosList.addElement(new Integer(xPos));
                        yPosList.addElement(new Integer(yPos));
                        line.delete(0, line.length());
                        xPos = 0;
                        yPos += lineHeight;
                        curLineWidth = 0;
                        lineHeight = font.getHeight();
                        continue;
                    }
                    // the word fits: the space itself steps only its own width
                    curXStep = font.charWidth(c);
                }// if ( c == ' ' )

                // Per-character wrap: a character reaching wrapWidth starts a new row.
                if (xPos + curLineWidth + curXStep >= wrapWidth) {

                    if (line.length() > 0) {
                        // строка приближается к правому краю, поэтому
                        // сохраним строку с пробелом в массив строк:
                        lineList.addElement(line.toString());
                        xPosList.addElement(new Integer(xPos));
                        yPosList.addElement(new Integer(yPos));
                        line.delete(0, line.length());
                    }
                    xPos = 0;
                    yPos += lineHeight;
                    curLineWidth = 0;
                    lineHeight = font.getHeight();
                }

                line.append(c);
                curLineWidth += curXStep;

                // The last character flushes the open row and counts its height.
                if (idx == text.length() - 1) {
                    // строка подошла к концу сообщения, поэтому
                    // сохраним строку в массив строк:
                    lineList.addElement(line.toString());
                    xPosList.addElement(new Integer(xPos));
                    yPosList.addElement(new Integer(yPos));
                    line.delete(0, line.length());

                    // необходимо скорректировать переменные:
                    curLineWidth = 0;
                    yPos += lineHeight;
                }
            }

            // копируем строки из векторов в массивы для большей эфективности при выводе:
            lines = new String[lineList.size()];
            lineX = new int[lineList.size()];
            lineY = new int[lineList.size()];

            for (int i = 0; i < lineList.size(); ++i) {
                lines[i] = (String) lineList.elementAt(i);
                lineX[i] = ((Integer) xPosList.elementAt(i)).intValue();
                lineY[i] = ((Integer) yPosList.elementAt(i)).intValue();
            }

            smileyIds = new int[smileyList.size()];
            smileyX = new int[smileyList.size()];
            smileyY = new int[smileyList.size()];

            for (int i = 0; i < smileyList.size(); ++i) {
                smileyIds[i] = ((Integer) smileyList.elementAt(i)).intValue();
                smileyX[i] = ((Integer) smileyXList.elementAt(i)).intValue();
                smileyY[i] = ((Integer) smileyYList.elementAt(i)).intValue();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Height equals the y after the last finished row. For example, two 12px text rows give
        // 24.
        result = yPos;

        return result;
    }

    /**
     * Выводит сообщение в заданное место на экране:
     * 1) вывод автора и заголовка сообщения
     * 2) вывод строк текста сообщения
     * 3) вывод смайлов
     *
     * @param g graphics
     * @param x x position of the rectangles left corner
     * @param y y position of the rectangles left corner
     */
    public final void paint(Graphics g, int x, int y) {
        try {
            int currentY = 0;

            g.setColor(authorColor);
            g.setFont(nameFont);
            // The name follows the header, offset by the width of ">> " plus the header text. It
            // is shifted down so both rest on the header's bottom.
            g.drawString(new StringBuffer().append(author).append(" ").toString(),
                    x + 2 + headerFont.stringWidth(new StringBuffer().append(">> ").append(header).toString()),
                    y + headerFont.getHeight() - nameFont.getHeight(),
                    0);

            g.setFont(headerFont);
            g.drawString(header, x + 2, y, 0);

            currentY = y + headerFont.getHeight();

            g.setFont(bodyFont);
            g.setColor(textColor);

            // Line and smiley coordinates are relative to the body's top-left, with a 2px left
            // margin.
            for (int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], 2 + x + lineX[i], currentY + lineY[i], 0);
            }

            for (int i = 0; i < smileyIds.length; ++i)
                drawSmiley(smileyIds[i], g, x + 2 + smileyX[i], currentY + smileyY[i]);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Выводит смайлик
     *
     * @param id номер смайлика в массиве лежащем на картинке
     * @param g
     * @param x
     * @param y
     */
    private static void drawSmiley(int id, Graphics g, int x, int y) {
        try {

            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipWidth = g.getClipWidth();
            int oldClipHeight = g.getClipHeight();

            // clipRect intersects with the current clip so only one cell shows. The old clip is
            // put back afterwards.
            g.clipRect(x, y, smileyWidth, smileyHeight);
            // Cell column is id % 5 and row is id / 5. For example, id 13 sits at column 3, row 2.
            g.drawImage(smileyImage, x - (id % 5) * smileyWidth, y - (id / 5) * smileyHeight, 0);
            g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Находит смайлик в тексте
     *
     * @param text  он и есть текст
     * @param start начальная позиция с которой производится поиск
     * @return Возвращает найденый смайлик или null, если смайла в
     * заданом отрезке не нашлось
     */
    private static String findSmileyAt(String text, int start) {
        String result = null;

        try {
            Enumeration enu = smileyCodes.keys();
            // Hashtable order is undefined, so the longest matching code wins. For example, ":-)"
            // beats ":)" where both could apply.
            while (enu.hasMoreElements()) {
                String code = (String) enu.nextElement();

                if (text.startsWith(code, start)) {
                    if (result == null || result.length() < code.length())
                        result = code;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
