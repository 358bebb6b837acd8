// Stand-in for the q.rorbin VerticalTabLayout library (not served): a tab's title (text, size, colours) and its builder.
package q.rorbin.verticaltablayout.widget;

/**
 * Only a tab's title is declared here; the library's ITabView also sets a tab's icon and badge,
 * which this stub lacks.
 */
public interface ITabView {

    ITabView setTitle(TabTitle title);

    class TabTitle {
        final int colorSelected;
        final int colorNormal;
        final int textSize;
        final String content;

        private TabTitle(Builder b) {
            colorSelected = b.colorSelected;
            colorNormal = b.colorNormal;
            textSize = b.textSize;
            content = b.content;
        }

        public static class Builder {
            private int colorSelected = 0xFFFF4081;
            private int colorNormal = 0xFF757575;
            private int textSize = 16;
            private String content = "";

            /** Text size in sp. */
            public Builder setTextSize(int sp) {
                textSize = sp;
                return this;
            }

            public Builder setTextColor(int colorSelected, int colorNormal) {
                this.colorSelected = colorSelected;
                this.colorNormal = colorNormal;
                return this;
            }

            public Builder setContent(String content) {
                this.content = content;
                return this;
            }

            public TabTitle build() {
                return new TabTitle(this);
            }
        }
    }
}
