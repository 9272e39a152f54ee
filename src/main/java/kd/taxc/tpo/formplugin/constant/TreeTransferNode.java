/*
 * Plain mutable bean of five strings with no validation, so any field may be null. The full
 * constructor and the setters fill the same fields.
 */
package kd.taxc.tpo.formplugin.constant;

import java.io.Serializable;

/**
 * A node of the tree-transfer control: its id, name and number, and its parent's id and number
 * ("-1" when it has none). A bean with a no-arg constructor, so a form's custom params can rebuild
 * it from JSON.
 */
public class TreeTransferNode implements Serializable {
    private String id;
    private String name;
    private String number;
    /**
     * The parent is held by both id and number, each set separately, so nothing keeps the two in
     * step.
     */
    private String parentId;
    private String parentNumber;

    public TreeTransferNode() {
    }

    /**
     * All five arguments are strings, so a swapped order compiles silently. The order is id, name,
     * number, then parent id and parent number.
     */
    public TreeTransferNode(String id, String name, String number, String parentId, String parentNumber) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.parentId = parentId;
        this.parentNumber = parentNumber;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }
}
