/*
 * Immutable-after-construction pair of integer values, cpId and cpSort, with getters and a string
 * form for logging.
 */
package transfer;

public class TransferBean {
    private int cpId;
    private int cpSort;

    public TransferBean() {
    }

    public TransferBean(int cpId, int cpSort) {
        this.cpId = cpId;
        this.cpSort = cpSort;
    }

    public int getCpId() {
        return cpId;
    }

    public int getCpSort() {
        return cpSort;
    }

    @Override
    public String toString() {
        return "TransferBeanV1{" +
                "mCpId=" + cpId +
                ", mCpSort=" + cpSort +
                '}';
    }
}
