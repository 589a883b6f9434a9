/*
 * Keeps the most recent chat messages in a fixed-size ring and paints them from the bottom up
 * inside a clipped viewport. add writes at writeIndex, wraps it to zero, and keeps contentHeight
 * equal to the sum of the stored message heights. scrollOffset counts pixels scrolled back from
 * the newest message; scrollUp and scrollDown clamp it. paint walks backwards from the slot before
 * writeIndex.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Хранит и выводит последние сообщения
 *
 */
public class MessageList {
    public ChatMessage[] m_messages;
    public int writeIndex, count;
    public int width, viewHeight;
    public int contentHeight;
    public int scrollOffset;
    public int scrollStep;

    public MessageList(int messagesNum, int width, int viewHeight, int scrollStep) {
        m_messages = new ChatMessage[messagesNum];
        this.width = width;
        this.viewHeight = viewHeight;
        this.scrollStep = scrollStep;

        count = 0;
        writeIndex = 0;
        contentHeight = 0;
        scrollOffset = 0;
    }

    public final void scrollUp(int repeat) {
        // repeat counts extra steps, so 0 moves one step; with scrollStep 10 and repeat 2 the
        // offset drops by 30 and stops at 0.
        scrollOffset -= scrollStep * (repeat + 1);
        if (scrollOffset < 0)
            scrollOffset = 0;
    }

    public final void scrollDown(int repeat) {
        if (contentHeight > viewHeight)
            scrollOffset += scrollStep * (repeat + 1);
        // The cap contentHeight - viewHeight is the offset at which the top of the oldest stored
        // message meets the top of the view.
        if (scrollOffset > contentHeight - viewHeight && contentHeight > viewHeight)
            scrollOffset = contentHeight - viewHeight;
    }

    /**
     * Добавляет сообщение в список
     *
     * @param m
     */
    public final void add(ChatMessage m) {
        // full is read before count grows, so the add that first fills the array subtracts
        // nothing.
        boolean full = count == m_messages.length;
        if (count < m_messages.length)
            ++count;

        // Once the ring is full, the height of the slot being overwritten leaves contentHeight
        // before the new one is added.
        if (writeIndex == m_messages.length)
            writeIndex = 0;
        if (full)
            contentHeight -= m_messages[writeIndex].height;

        m_messages[writeIndex++] = m;
        contentHeight += m.height;

        // When scrolled back, the offset grows by the new height so the same messages stay in
        // view. Otherwise a message taller than the view shows its top: height 120 in a 100-pixel
        // view gives offset 20.
        if (scrollOffset > 0) {
            scrollOffset += m.height;
            if (contentHeight > viewHeight && scrollOffset > contentHeight - viewHeight)
                scrollOffset = contentHeight - viewHeight;
        } else {
            if (m.height > viewHeight)
                scrollOffset += m.height - viewHeight;
        }
    }

    /**
     * Отображает все сообщения (последние messagesNum штук)
     *
     * @param g
     * @param x
     * @param y
     */
    public final void paint(Graphics g, int x, int y) {
        if (count == 0)
            return;

        GraphicsState.save(g);

        try {
            g.setClip(x, y, width, viewHeight);

            int yPos = 0, showIdx = writeIndex - 1;
            // Starting below the view bottom by scrollOffset pushes the newest messages out of
            // sight while scrolled back.
            yPos = y + viewHeight + scrollOffset;
            if (showIdx < 0)
                showIdx = m_messages.length - 1;

            for (int i = 0; i < count; ++i) {
                int h = m_messages[showIdx].height;
                m_messages[showIdx].paint(g, x, yPos - h);
                if (--showIdx < 0)
                    showIdx = m_messages.length - 1;
                yPos -= h;
                // Older messages would lie wholly above the clip, so the walk stops.
                if (yPos < y)
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        GraphicsState.restore(g);
    }

    /**
     * Отчищает поле
     */
    public final void clear() {
        count = 0;
        writeIndex = 0;
        contentHeight = 0;
        scrollOffset = 0;
    }

}
