package com.teldatro.module.shared.es7x;

import java.io.Serializable;

/**
 * A stored document. Its JSON body is its subclass's own fields; the id, index name, version,
 * sequence number and primary term travel beside the body and are not part of it.
 */
public abstract class Document<T extends Serializable> implements Serializable {

    private String id;
    private String docIndexName;
    private long ver;
    private long seqNo;
    private long primaryTerm;

    public String id() {
        return id;
    }

    public void id(String id) {
        this.id = id;
    }

    public String docIndexName() {
        return docIndexName;
    }

    public void docIndexName(String docIndexName) {
        this.docIndexName = docIndexName;
    }

    public long ver() {
        return ver;
    }

    public void ver(long ver) {
        this.ver = ver;
    }

    public long seqNo() {
        return seqNo;
    }

    public void seqNo(long seqNo) {
        this.seqNo = seqNo;
    }

    public long primaryTerm() {
        return primaryTerm;
    }

    public void primaryTerm(long primaryTerm) {
        this.primaryTerm = primaryTerm;
    }
}
