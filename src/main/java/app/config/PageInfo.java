/*
 * Paging state holder with a page number, a cursor string and a total, each stored as given
 * through void setters.
 */
package app.config;

public class PageInfo {

    private int page;
    private String cursor;
    private int total;

    public int getPage() {
        return page;
    }

    public String getCursor() {
        return cursor;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
