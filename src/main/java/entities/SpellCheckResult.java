package entities;

/**
 * The e-mail check reply as AppUtils.parseDebounceResponse reads it: the check's code, whether the
 * request succeeded (status 1), the send_transactional flag (subCode) and the suggested address
 * ("did you mean"), empty when there is none.
 */
public class SpellCheckResult {
    private int code;
    private int status;
    private int subCode;
    private String suggestion = "";

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSubCode() {
        return subCode;
    }

    public void setSubCode(int subCode) {
        this.subCode = subCode;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }
}
