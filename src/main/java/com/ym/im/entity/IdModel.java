/*
 * Staff and user id pair; its setters return this, so calls chain.
 */
package com.ym.im.entity;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class IdModel {

    private Long staffId;

    private Long userId;
}
