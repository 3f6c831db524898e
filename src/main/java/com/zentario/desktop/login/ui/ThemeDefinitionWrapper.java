/*
 * Wraps a theme definition so that every state style (pre-light, selected, active and insensitive)
 * returns the normal style. Components drawn with it therefore look the same whether they are
 * focused, selected or disabled. Custom styles, properties, characters, cursor visibility and
 * renderers are forwarded unchanged.
 */
package com.zentario.desktop.login.ui;

import com.googlecode.lanterna.graphics.ThemeDefinition;
import com.googlecode.lanterna.graphics.ThemeStyle;
import com.googlecode.lanterna.gui2.Component;
import com.googlecode.lanterna.gui2.ComponentRenderer;

public class ThemeDefinitionWrapper implements ThemeDefinition {
    private ThemeDefinition delegate;

    public ThemeDefinitionWrapper(ThemeDefinition delegate) {
        this.delegate = delegate;
    }

    @Override
    public ThemeStyle getNormal() {
        return delegate.getNormal();
    }

    @Override
    public ThemeStyle getPreLight() {
        // Returning the normal style here removes focus and hover highlighting.
        return delegate.getNormal();
    }

    @Override
    public ThemeStyle getSelected() {
        return delegate.getNormal();
    }

    @Override
    public ThemeStyle getActive() {
        // The active style also maps to normal, so a focused component is not highlighted either.
        return delegate.getNormal();
    }

    @Override
    public ThemeStyle getInsensitive() {
        return delegate.getNormal();
    }

    @Override
    public ThemeStyle getCustom(String s) {
        return delegate.getCustom(s);
    }

    @Override
    public ThemeStyle getCustom(String s, ThemeStyle themeStyle) {
        return delegate.getCustom(s, themeStyle);
    }

    @Override
    public boolean getBooleanProperty(String s, boolean b) {
        return delegate.getBooleanProperty(s, b);
    }

    @Override
    public boolean isCursorVisible() {
        return delegate.isCursorVisible();
    }

    @Override
    public char getCharacter(String s, char c) {
        return delegate.getCharacter(s, c);
    }

    @Override
    public <T extends Component> ComponentRenderer<T> getRenderer(Class<T> aClass) {
        return delegate.getRenderer(aClass);
    }
}
