// Stand-in for Minecraft's Style: an immutable colour and underline setting of a chat text.
package net.minecraft.network.chat;

public final class Style {
    public static final Style f_131099_ = new Style(null, null);

    private final TextColor color;
    private final Boolean underlined;

    private Style(TextColor color, Boolean underlined) {
        this.color = color;
        this.underlined = underlined;
    }

    public Style m_131148_(TextColor color) {
        return new Style(color, underlined);
    }

    public Style m_131162_(Boolean underlined) {
        return new Style(color, underlined);
    }

    public TextColor getColor() {
        return color;
    }
}
