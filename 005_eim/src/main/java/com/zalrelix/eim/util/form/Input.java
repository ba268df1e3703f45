package com.zalrelix.eim.util.form;

import com.zalrelix.eim.dev.EIMLogger;

import javax.swing.text.AttributeSet;
import javax.swing.text.html.HTML;

public final class Input extends FormElement {

    // inner classes

    public enum InputType {

        TEXT("text"), // <input type="text">
        PASSWORD("password"), //  <input type="password">
        CHECKBOX("checkbox"), // <input type="checkbox">
        RADIO("radio"), // <input type="radio">
        SUBMIT("submit"), // <input type="submit">
        RESET("reset"), // <input type="reset"> 일반적으로 사용자가 양식의 입력한 내용을 리셋하고 처음의 초기치로 복귀시키는 버튼
        FILE("file"), // <input type="file"> 파일을 선택할 수 있도록 파일선택상자를 제공하고 있는 컨트롤
        HIDDEN("hidden"), // <input type="hidden">  사용자 눈에는 보이지 않고, 데이터만 서버로 전송할 때 사용
        IMAGE("image"), // <input type="image"> "SUBMIT과 비슷하나 버튼 대신 이미지를 사용
        BUTTON("button"), // <input type="button"> 브라우저 기본 버튼
        /**
         * Fallback for absent or unmatched type labels; it prints as an empty string.
         */
        UNKNOWN("");

        // private

        private final String label;

        // constructors

        private InputType(final String label) {

            this.label = label;
        }

        // overridden

        @Override
        public String toString() {

            return label;
        }

        // private

        private String getLabel() {

            return label;
        }

        // public

        public boolean isUnknown() {

            return this == UNKNOWN;
        }

        public boolean isHidden() {

            return this == HIDDEN;
        }

        /**
         * Buttons such as submit, reset and image count as interactive too.
         */
        public boolean isInteractive() {

            return this != HIDDEN && this != UNKNOWN;
        }

        /**
         * Matching ignores case, so "Checkbox" gives CHECKBOX. A null label gives UNKNOWN
         * silently. UNKNOWN is skipped in the loop so that an empty label is logged like any other
         * unmatched one.
         */
        private static final InputType fromLabel(final String label) {

            if (null == label) {
                return UNKNOWN;
            }

            for (final InputType type : InputType.values()) {

                if (type != UNKNOWN && type.getLabel().equalsIgnoreCase(label)) {
                    return type;
                }
            }

            EIMLogger.getInstance().traceWarn(logScope, "Unknown input node type: " + label);
            return UNKNOWN;
        }
    }

    // private

    private final InputType type;
    private final String value;
    private final Integer tabIndex;

    // constructors

    Input(final AttributeSet attrs) {

        super(attrs);

        // Type and value are optional; no type attribute yields UNKNOWN.
        type = InputType.fromLabel(getStringAttribute(attrs, HTML.Attribute.TYPE));
        value = getStringAttribute(attrs, HTML.Attribute.VALUE);
        // Optional: a missing or non-numeric tabindex leaves it null.
        tabIndex = getIntAttribute(attrs, "tabindex", true);
    }

    // overridden

    @Override
    public String toString() {

        return "Input " + super.toString() + ", type=" + type + ", value=" + value + (null != tabIndex ? ", tabindex=" + tabIndex : "");
    }

    // getters

    public InputType getType() {

        return type;
    }

    public String getValue() {

        return value;
    }

    public Integer getTabIndex() {

        return tabIndex;
    }
}
