/**
 * Plays dialog text that is either timed or stepped by a key press, in one of two forms: a rounded
 * speech bubble centred over a sprite, or a panel with a speaker name box, a marker and a footer
 * graphic. start() prepares the state and wraps the first line, draw() renders each frame, and
 * update() advances pages and lines; both draw() and update() first recurse into the chained next
 * player. Panel dialogs form a chain hung off GameEngine.rootDialog. Lines flagged non-'0' at
 * index 1 go to a chained player while the other player is hidden, and the two swap visibility as
 * the flag changes. The panel graphics and the bubble width are static, so every player shares
 * them.
 */
final class DialogPlayer {
    private Sprite sprite = null;
    private FontRenderer renderer = null;
    /**
     * Chained panel player that takes over lines flagged non-'0' at index 1; update() creates it
     * on first use, and it is drawn and updated before this one.
     */
    private DialogPlayer next = null;
    /**
     * Ticks each page stays up; 0 means a panel waits for a key press instead, and bubbles never
     * keep 0 because start() replaces it with 15.
     */
    private int repeatCount = 0;
    /**
     * Ticks since the current page appeared, clamped at repeatCount so the equality test in
     * update() still fires.
     */
    private int elapsed = 0;
    /**
     * First wrapped row shown for the current line; update() moves it in steps of 2 and resets it
     * to 0 on each new line.
     */
    private int scrollOffset = 0;
    private boolean active = false;
    /**
     * Serves two roles: for bubbles it gates update(), being 0 until the first draw and 100
     * afterwards, which is at least lineWidth; for panels draw() stores the panel's vertical
     * offset in it, 23 or 39.
     */
    private int delay = 0;
    private int lastIndex;
    /**
     * Furthest line this player has dispatched, which can run ahead of startIndex when lines are
     * handed to the chained player.
     */
    private int currentIndex;
    /**
     * Line currently displayed; lastIndex is the last line this player may reach.
     */
    private int startIndex;
    private boolean literal = false;
    /**
     * Result of renderer.wrap for the shown text; update() compares scrollOffset against widths[0]
     * to decide whether another page remains.
     */
    private short[] widths = null;
    private boolean initialized = false;
    /**
     * Hidden players keep their state and indices but skip drawing text, so only one member of a
     * chained pair is shown.
     */
    private boolean visible = true;
    public boolean dirty = true;
    /**
     * Set by queueIndex(): the player goes inactive for one tick, then update() restarts it at
     * pendingIndex, which reselects the marker frame through currentText().
     */
    private boolean pending = false;
    private int pendingIndex;
    /**
     * Shared by every panel player and rebuilt on each panel start(), so a chained start() also
     * replaces the buffers of the player it hangs from; releaseStatics() drops them.
     */
    private static DrawBuffer headerPanel = null;
    private static DrawBuffer footerPanel = null;
    private static DrawBuffer markerPanel = null;
    /**
     * Bubble width in pixels: measured text width plus 4, capped at 100. The most recent bubble
     * start() sets it, and every bubble draws with it.
     */
    private static int lineWidth = 100;
    private static int pooledCount = 0;

    /**
     * Sets up either a speech bubble over a sprite (sprite non-null) or a panel dialog (sprite
     * null). Index arguments address GameEngine.dialogLines unless literal is set.
     */
    final void start(Sprite sprite, FontRenderer renderer, boolean literal, int startIdx, int lastIdx, int repeat) {
        // Clears any previous sprite, renderer and wrap result; initialized stays false until the
        // end of this method.
        this.reset();
        this.next = null;
        this.sprite = sprite;
        this.renderer = renderer;
        this.literal = literal;
        this.currentIndex = startIdx;
        this.startIndex = startIdx;
        this.lastIndex = lastIdx;
        // Negative counts are normalised to 0, the setting that waits for input.
        if (repeat <= 0) {
            this.repeatCount = 0;
        } else {
            this.repeatCount = repeat;
        }

        this.elapsed = 0;
        this.scrollOffset = 0;
        this.active = true;
        this.delay = -34;
        this.visible = true;
        this.dirty = true;
        String text;
        if (this.sprite != null) {
            text = this.currentText();
            this.renderer.measure(text);
            // Example: text measuring 60 pixels gives lineWidth 64 and wraps at 60, while text
            // measuring 200 pixels is capped at 100 and wraps at 96.
            lineWidth = FontRenderer.measuredWidth() + 4;
            if (lineWidth > 100) {
                lineWidth = 100;
            }

            this.widths = this.renderer.wrap(text, lineWidth - 2 - 2, 0);
            // Bubbles have no input path, so a count of 0 becomes 15 ticks per page.
            if (this.repeatCount == 0) {
                this.repeatCount = 15;
            }

            // With delay at 0, update() holds the bubble until draw() has run once and raised
            // delay to 100.
            this.delay = 0;
        } else {
            this.pending = false;
            headerPanel = new DrawBuffer(GameEngine.hudSprites[9], 0, 0);
            headerPanel.play(7, -1);
            footerPanel = new DrawBuffer(GameEngine.hudSprites[7], 0, 0);
            footerPanel.play(4, -1);
            markerPanel = new DrawBuffer(GameEngine.hudSprites[7], 0, 0);
            markerPanel.play(0, -1);
            // currentText() runs after markerPanel exists, so a '#' line can select its marker
            // frame here.
            this.widths = this.renderer.wrap(this.currentText(), 81, 0);
            // Input-driven panels show the overlay here. update() hides it when such a chained
            // panel is torn down.
            if (this.repeatCount == 0 && GameEngine.effects != null) {
                GameEngine.effects.show();
            }

            GameEngine.playSound(33);
        }

        this.initialized = true;
    }

    /**
     * Leaves active, next and the indices untouched; draw() and update() do nothing until start()
     * runs again.
     */
    final void reset() {
        this.sprite = null;
        this.renderer = null;
        this.widths = null;
        this.initialized = false;
    }

    static void releaseStatics() {
        headerPanel = null;
        footerPanel = null;
        markerPanel = null;
    }

    /**
     * Literal dialogs read GameEngine.getText(startIndex) and never touch the marker; because
     * draw() calls this every frame, a '#' line re-sets the marker frame on each frame.
     */
    private String currentText() {
        if (this.literal) {
            return GameEngine.getText(this.startIndex);
        } else if (GameEngine.dialogLines[this.startIndex].startsWith("#")) {
            // Marked lines carry a digit at index 2 selecting the marker frame; the text starts at index 3.
            if (markerPanel != null) {
                // Digits '0' to '3' select the frame of the same number, and any other character
                // falls back to frame 1.
                switch (GameEngine.dialogLines[this.startIndex].charAt(2)) {
                    case '0':
                        markerPanel.play(0, -1);
                        break;
                    case '1':
                        markerPanel.play(1, -1);
                        break;
                    case '2':
                        markerPanel.play(2, -1);
                        break;
                    case '3':
                        markerPanel.play(3, -1);
                        break;
                    default:
                        markerPanel.play(1, -1);
                }
            }

            return GameEngine.dialogLines[this.startIndex].substring(3);
        } else {
            return GameEngine.dialogLines[this.startIndex];
        }
    }

    final boolean isInitialized() {
        return this.initialized;
    }

    final boolean isUnlimited() {
        return this.repeatCount <= 0;
    }

    private boolean isHeadOfChain() {
        // The chain head is the dialog directly after GameEngine.rootDialog, not rootDialog itself.
        return this == GameEngine.rootDialog.next;
    }

    /**
     * This player stops for the current tick, and on the next one update() restarts it at index
     * with scrollOffset and elapsed cleared.
     */
    private void queueIndex(int index) {
        this.active = false;
        this.pending = true;
        this.pendingIndex = index;
    }

    /**
     * Clears pending as well, so the next update() tears down a non-head player instead of
     * restarting it.
     */
    private void deactivate() {
        this.active = false;
        this.pending = false;
    }

    final void draw() {
        if (this.initialized) {
            // Draws the chained player first, so this player's output lands on top of it.
            if (this.next != null) {
                this.next.draw();
            }

            String text;
            if (this.sprite != null) {
                // Centres the bubble on the sprite and keeps it inside the view; with drawX 30 and
                // lineWidth 100, left is -20 and is clamped to 0.
                int left = this.sprite.drawX - lineWidth / 2;
                if (left < 0) {
                    left = 0;
                } else if (left + lineWidth > GameEngine.VIEW_W) {
                    left = GameEngine.VIEW_W - lineWidth;
                }

                // top is the smaller of drawY - 50 and drawY - 23 + ((bounds[1] - bounds[3]) >>
                // 8), then moved down by 23, or by 43 when bubbleLayout is 2.
                int top = GameEngine.min(-50 + this.sprite.drawY, (this.sprite.bounds[1] - this.sprite.bounds[3] >> 8) + this.sprite.drawY - 23);
                if (GameEngine.bubbleLayout == 2) {
                    top += 43;
                } else {
                    top += 23;
                }

                // Raising delay to 100 opens the update() gate for this bubble.
                this.delay = 100;
                if (!this.active) {
                    // A finished bubble is cleared on its next draw, after which draw() and
                    // update() do nothing for it.
                    this.reset();
                } else {
                    GameEngine.setColour(-1);
                    GameEngine.fillRoundRect(left, top, lineWidth, 23, 5, 6);
                    GameEngine.setColour(0);
                    GameEngine.drawRoundRect(left, top, lineWidth, 23, 5, 6);
                    // The text is rewrapped every frame with the "\\1" prefix at lineWidth - 4,
                    // the same width that update() wraps at.
                    this.widths = this.renderer.wrap("\\1" + this.currentText(), lineWidth - 2 - 2, 0);
                    this.renderer.setColour(0);
                    this.renderer.draw(GameEngine.graphics, "\\1" + this.currentText(), this.widths, left + lineWidth / 2, top + 11 - 1, this.scrollOffset, 2, 3);
                }
            } else {
                this.delay = 1;
                // From here delay is the panel's vertical offset: 39 when the player is in state
                // 38, otherwise 23, and every y coordinate below adds it.
                if (GameEngine.player.state == 38) {
                    this.delay = 39;
                } else {
                    this.delay = 23;
                }

                this.widths = this.renderer.wrap("\\0" + this.currentText(), 91, 0);
                headerPanel.setPosition(64, this.delay + 16);
                markerPanel.setPosition(0, this.delay + 7);
                if (this.visible) {
                    headerPanel.draw();
                }

                // A hidden panel resets the marker to frame 0 and skips the header, marker, name
                // box and text.
                if (!this.visible) {
                    markerPanel.setFrame(0);
                }

                if (this.visible) {
                    markerPanel.draw();
                }

                this.renderer.setColour(0);
                GameEngine.graphics.setColor(16777215);
                // The speaker digit at index 2 picks the name text: '2' gives GameEngine.getText(252).
                // This assumes the line at startIndex is "#"-prefixed.
                text = GameEngine.getText(GameEngine.dialogLines[this.startIndex].charAt(2) - '0' + 250);
                this.renderer.measure(text);
                this.renderer.setColour(0);
                if (this.visible) {
                    // Background behind the speaker name, as wide as the measured name plus 4 and
                    // as tall as one line height plus 2.
                    GameEngine.fillRect(GameEngine.graphics, 38, this.delay + 11 - FontRenderer.lineHeight() - 1 + 3, FontRenderer.measuredWidth() + 4, FontRenderer.lineHeight() + 2);
                    this.renderer.draw(GameEngine.graphics, text, 39, this.delay + 11 + 2, 36);
                    if (this.delay < 1) {
                        return;
                    }

                    this.renderer.setColour(0);
                    this.renderer.draw(GameEngine.graphics, "\\0" + this.currentText(), this.widths, 33, 28 + this.delay, this.scrollOffset, 2, 6);
                }

                // The footer appears only on visible panels that wait for a key press.
                if (this.repeatCount > 0 || !this.visible) {
                    return;
                }

                footerPanel.setPosition(115, 9 + this.delay);
                footerPanel.draw();
            }

        }
    }

    final void update() {
        if (this.initialized) {
            if (this.next != null) {
                // The chained player updates first, so it can change this player's visibility
                // before the checks below run.
                this.next.update();
            }

            // A hidden, non-pending player reappears once its chained player is also hidden;
            // otherwise, while it is still active, it pauses so that only the shown player
            // advances.
            if (!this.visible && !this.pending) {
                if (this.next != null && !this.next.visible) {
                    this.visible = true;
                } else if (this.active) {
                    return;
                }
            }

            if (this.sprite != null) {
                // Bubbles advance only after a draw has set delay to 100; an inactive bubble waits
                // here until draw() resets it.
                if (this.active && this.delay < lineWidth || !this.active && this.delay > 0) {
                    return;
                }

                ++this.elapsed;
                if (this.elapsed > this.repeatCount) {
                    this.elapsed = this.repeatCount;
                }

                if (this.elapsed == this.repeatCount) {
                    // Pages step two rows at a time: with widths[0] = 5, scrollOffset goes 0, 2,
                    // 4, and then the next line loads because 4 + 2 is not below 5.
                    if (this.scrollOffset + 2 < this.widths[0]) {
                        this.scrollOffset += 2;
                        this.elapsed = 0;
                        return;
                    }

                    // Bubbles walk from startIndex to lastIndex in order and go inactive after the
                    // last page of the last line.
                    if (this.startIndex < this.lastIndex) {
                        ++this.startIndex;
                        this.scrollOffset = 0;
                        this.elapsed = 0;
                        this.widths = this.renderer.wrap(this.currentText(), lineWidth - 2 - 2, 0);
                        return;
                    }

                    this.active = false;
                    return;
                }
            } else {
                // The footer animation advances every tick, even while the panel is inactive.
                footerPanel.advance(GameEngine.cameraTick);
                if (!this.active) {
                    // A queued line restarts this player at pendingIndex on the tick after
                    // queueIndex().
                    if (this.pending) {
                        this.delay = 0;
                        this.active = true;
                        this.startIndex = this.pendingIndex;
                        this.scrollOffset = 0;
                        this.elapsed = 0;
                        this.dirty = true;
                        return;
                    }

                    // A finished player that is not the head tears down itself and its chained
                    // player, and hides the overlay it showed in start(); the head stays
                    // initialised.
                    if (!this.isHeadOfChain()) {
                        this.reset();
                        if (this.next != null) {
                            this.next.reset();
                        }

                        this.next = null;
                        if (this.repeatCount == 0 && GameEngine.effects != null) {
                            GameEngine.effects.hide();
                        }
                    }

                    return;
                }

                ++this.elapsed;
                if (this.elapsed > this.repeatCount) {
                    this.elapsed = this.repeatCount;
                }

                // Timed dialogs step when elapsed reaches repeatCount. Unlimited ones step only
                // when GameEngine.wasKeyPressed(16416) holds.
                if (this.repeatCount > 0 && this.elapsed == this.repeatCount || this.repeatCount <= 0 && GameEngine.wasKeyPressed(16416)) {
                    // Every step, whether to a new page or a new line, plays a sound and flags a
                    // redraw.
                    GameEngine.playSound(16);
                    this.dirty = true;
                    GameEngine.needsDialogRedraw = true;
                    if (this.scrollOffset + 2 < this.widths[0]) {
                        this.scrollOffset += 2;
                        this.elapsed = 0;
                        return;
                    }

                    // Both indices must be below lastIndex; currentIndex is first raised to
                    // startIndex so it never lags behind the shown line.
                    if (this.startIndex < this.lastIndex && this.currentIndex < this.lastIndex) {
                        if (this.currentIndex < this.startIndex) {
                            this.currentIndex = this.startIndex;
                        }

                        ++this.currentIndex;
                        if (this.isHeadOfChain()) {
                            // In the chain head, a line flagged non-'0' at index 1 stays here.
                            // Other lines pass back to rootDialog and hide this dialog.
                            if (GameEngine.dialogLines[this.currentIndex].startsWith("#") && GameEngine.dialogLines[this.currentIndex].charAt(1) != '0') {
                                ++this.startIndex;
                                this.scrollOffset = 0;
                                this.elapsed = 0;
                                this.widths = this.renderer.wrap(this.currentText(), 81, 0);
                                return;
                            }

                            this.visible = false;
                            GameEngine.rootDialog.visible = true;
                            // A different speaker digit makes rootDialog queue the line for the next
                            // tick, so its marker frame is reselected. The same speaker only moves
                            // its index.
                            if (GameEngine.dialogLines[this.currentIndex].charAt(2) != GameEngine.rootDialog.currentText().charAt(2)) {
                                GameEngine.rootDialog.queueIndex(this.currentIndex);
                                return;
                            }

                            GameEngine.rootDialog.startIndex = this.currentIndex;
                            return;
                        }

                        // Outside the head, a '#' line flagged non-'0' goes to the chained player,
                        // which is created on first use with this player's renderer, literal flag,
                        // lastIndex and repeatCount; this player then hides.
                        if (GameEngine.dialogLines[this.currentIndex].startsWith("#")) {
                            if (GameEngine.dialogLines[this.currentIndex].charAt(1) != '0') {
                                if (this.next == null) {
                                    this.next = new DialogPlayer();
                                    this.next.start(null, this.renderer, this.literal, this.currentIndex, this.lastIndex, this.repeatCount);
                                } else {
                                    this.next.visible = true;
                                    // If the speaker digit differs from the previous line's, the
                                    // line is queued so the chained player reselects its marker;
                                    // the same speaker only moves its index.
                                    if (GameEngine.dialogLines[this.currentIndex].charAt(2) != GameEngine.dialogLines[this.currentIndex - 1].charAt(2)) {
                                        this.next.queueIndex(this.currentIndex);
                                        return;
                                    }

                                    this.next.startIndex = this.currentIndex;
                                }

                                this.visible = false;
                                return;
                            }

                            // A line flagged '0' belongs to this player, so it is shown again and
                            // the chained player hidden.
                            if (this.next != null) {
                                this.visible = true;
                                this.next.visible = false;
                            }

                            // A speaker change queues this player's own line for the next tick,
                            // which reselects the marker frame.
                            if (GameEngine.dialogLines[this.currentIndex].charAt(2) != GameEngine.dialogLines[this.currentIndex - 1].charAt(2)) {
                                this.visible = true;
                                this.queueIndex(this.currentIndex);
                                return;
                            }
                        }

                        // Otherwise the next line is shown directly, starting from its first row.
                        ++this.startIndex;
                        this.scrollOffset = 0;
                        this.elapsed = 0;
                        this.widths = this.renderer.wrap(this.currentText(), 81, 0);
                        return;
                    }

                    // At the last line, the head also stops rootDialog; other dialogs stop themselves and
                    // their chained dialog.
                    if (this.isHeadOfChain()) {
                        this.deactivate();
                        GameEngine.rootDialog.deactivate();
                        return;
                    }

                    this.deactivate();
                    if (this.next != null) {
                        this.next.deactivate();
                    }
                }
            }

        }
    }
}
