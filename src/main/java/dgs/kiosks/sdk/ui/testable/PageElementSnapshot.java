/*
 * Holds one element's numbers and strings as a mutable bean with a plain getter and setter for
 * each of its seven fields and no checks; the ints start at 0 and the strings at null until set,
 * so a reader must allow a null guid, name and value.
 */
package dgs.kiosks.sdk.ui.testable;

/**
 * Position (in page coordinates), size, id, name and value of a page element, sent as JSON by the
 * debug server.
 */
public class PageElementSnapshot {

    private int x;
    private int y;
    private int width;
    private int height;
    private String guid;
    private String name;
    private String value;

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
