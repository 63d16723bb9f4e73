/*
 * Converts cards between the stored entity form and the network value form, in both directions, by
 * reading each field through its getter and passing it to the other type's constructor by
 * position.
 */
package com.bravavio.aiows.android.trans;

import com.bravavio.aiows.android.common.network.bean.CardVo;
import com.bravavio.aiows.android.common.network.bean.Payload;
import com.bravavio.aiows.android.db.entity.CardEntity;

public class CardMapperImpl implements CardMapper {

    @Override
    public CardVo toVo(CardEntity entity) {
        // A null entity maps to null rather than throwing.
        if (entity == null) {
            return null;
        }
        String userId = entity.getUser_id();
        String cardId = entity.getCard_id();
        String title = entity.getTitle();
        Payload payload = entity.getPayload();
        String cardType = entity.getCard_type();
        String type = entity.getType();
        String createdAt = entity.getCreated_at();
        String updatedAt = entity.getUpdated_at();
        String embedding = entity.getEmbedding();
        Integer recordingSource = entity.getRecordingSource();
        // The three cached values are read through the payload's info without checks, so the
        // entity must carry a payload whose info is set.
        Boolean cachedTitleAutomatic = entity.getPayload().getInfo().getCachedTitleAutomatic();
        String cachedProcessingStage = entity.getPayload().getInfo().getCachedProcessingStage();
        String cachedDayViewState = entity.getPayload().getInfo().getCachedDayViewState();
        // Argument order must match the CardVo constructor exactly. Slots not taken from the
        // entity are passed as null.
        return new CardVo(cardType, type, userId, cardId, title, createdAt, updatedAt, embedding, payload, recordingSource, null, null, cachedDayViewState, null, cachedTitleAutomatic, null, null, null, cachedProcessingStage);
    }

    @Override
    public CardEntity toEntity(CardVo cardVo) {
        // A null value object maps to null.
        if (cardVo == null) {
            return null;
        }
        String cardType = cardVo.getCard_type();
        String userId = cardVo.getUser_id();
        String title = cardVo.getTitle();
        Payload payload = cardVo.getPayload();
        String cardId = cardVo.getCard_id();
        String type = cardVo.getType();
        String createdAt = cardVo.getCreated_at();
        String updatedAt = cardVo.getUpdated_at();
        String embedding = cardVo.getEmbedding();
        Integer recordingSource = cardVo.getRecordingSource();
        // The slot between payload and recordingSource always gets the literal 0L, whatever the
        // value object holds. The cached info fields are carried only inside payload.
        return new CardEntity(cardId, cardType, type, userId, title, createdAt, updatedAt, embedding, payload, 0L, recordingSource);
    }
}
