/*
 * Defines the immutable protobuf message holding a write's optional update time and its ordered
 * list of transform result values, together with its mutable Builder and its parser. Bytes enter
 * through the static parseFrom methods, which delegate to PARSER, whose parsePartialFrom runs the
 * private stream constructor that reads tags until end of input. Messages built in code go through
 * Builder.buildPartial, which copies the builder's current field values into a new instance. In
 * the Builder each field lives either in a plain field or in a lazily created field builder, and
 * most accessors check which mode is active before touching the value. Serialized size, hash code
 * and initialization state are cached on the immutable message.
 */
package com.google.firestore.v1beta1;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;
import com.google.protobuf.UnknownFieldSet;

/**
 * <pre>
 * The result of applying a write.
 * </pre>
 *
 * Protobuf type {@code google.firestore.v1beta1.WriteResult}
 */
public  final class WriteResult extends
    GeneratedMessageV3 implements
    WriteResultOrBuilder {
private static final long serialVersionUID = 0L;
  // Use WriteResult.newBuilder() to construct.
  private WriteResult(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  /**
   * Used for DEFAULT_INSTANCE and as the starting point of the stream constructor; the list starts
   * as the shared immutable empty list, so an absent field 2 reads as empty rather than null.
   */
  private WriteResult() {
    transformResults_ = java.util.Collections.emptyList();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    // Always reports no unknown fields, because the stream constructor skips unrecognized tags
    // instead of keeping them.
    return UnknownFieldSet.getDefaultInstance();
  }
  /**
   * Reached through PARSER: reads tag after tag until end of input, filling fields as they arrive.
   */
  private WriteResult(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    // Starts from the empty defaults, so fields missing from the input keep them.
    this();
    // Bit 0x00000002 records whether transformResults_ has been replaced by a private ArrayList
    // during this parse; the flag is local because it only matters until the finally block freezes
    // the list.
    int mutable_bitField0_ = 0;
    try {
      boolean done = false;
      while (!done) {
        // readTag returns 0 at end of input, which ends the loop through case 0.
        int tag = input.readTag();
        switch (tag) {
          case 0:
            done = true;
            break;
          default: {
            // Unknown tags are skipped and dropped; skipField returns false for an end-group tag,
            // which also ends the loop.
            if (!input.skipField(tag)) {
              done = true;
            }
            break;
          }
          // Tag 10 is field 1 with wire type 2 (1 << 3 | 2 = 10): the update time as a
          // length-delimited Timestamp.
          case 10: {
            Timestamp.Builder subBuilder = null;
            // If field 1 already appeared earlier in the same input, the new occurrence is merged
            // into the earlier value rather than replacing it.
            if (updateTime_ != null) {
              subBuilder = updateTime_.toBuilder();
            }
            updateTime_ = input.readMessage(Timestamp.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(updateTime_);
              updateTime_ = subBuilder.buildPartial();
            }

            break;
          }
          // Tag 18 is field 2 with wire type 2 (2 << 3 | 2 = 18); each occurrence appends one
          // Value, keeping wire order.
          case 18: {
            // The initial list is the immutable emptyList, so the first element forces a new
            // ArrayList and later elements reuse it.
            if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
              transformResults_ = new java.util.ArrayList<Value>();
              mutable_bitField0_ |= 0x00000002;
            }
            transformResults_.add(
                input.readMessage(Value.parser(), extensionRegistry));
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // Attaching this partially filled message lets callers recover the fields read before the
      // failure.
      throw e.setUnfinishedMessage(this);
    } catch (java.io.IOException e) {
      // Other I/O errors are wrapped so the constructor throws only
      // InvalidProtocolBufferException.
      throw new InvalidProtocolBufferException(
          e).setUnfinishedMessage(this);
    } finally {
      // Runs on success and failure alike, so even a partial message exposes an unmodifiable list;
      // if no element was read, the list is still the immutable emptyList and needs no wrapping.
      if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
        transformResults_ = java.util.Collections.unmodifiableList(transformResults_);
      }
      makeExtensionsImmutable();
    }
  }
  /**
   * Descriptor used by the reflective accessor table and mixed into hashCode.
   */
  public static final com.google.protobuf.Descriptors.Descriptor
      getDescriptor() {
    return WriteProto.internal_static_google_firestore_v1beta1_WriteResult_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // ensureFieldAccessorsInitialized binds the reflective accessors to this class and its Builder
    // on first use.
    return WriteProto.internal_static_google_firestore_v1beta1_WriteResult_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            WriteResult.class, WriteResult.Builder.class);
  }

  private int bitField0_;
  public static final int UPDATE_TIME_FIELD_NUMBER = 1;
  /**
   * Null means field 1 is absent; hasUpdateTime reports that, while getUpdateTime substitutes the
   * default Timestamp so callers never receive null.
   */
  private Timestamp updateTime_;
  public boolean hasUpdateTime() {
    return updateTime_ != null;
  }
  public Timestamp getUpdateTime() {
    return updateTime_ == null ? Timestamp.getDefaultInstance() : updateTime_;
  }
  public TimestampOrBuilder getUpdateTimeOrBuilder() {
    return getUpdateTime();
  }

  public static final int TRANSFORM_RESULTS_FIELD_NUMBER = 2;
  /**
   * Holds field 2 in wire order; the getters below return this list itself without copying, and
   * the parsing constructor and buildPartial wrap any list they filled themselves in an
   * unmodifiable view.
   */
  private java.util.List<Value> transformResults_;
  public java.util.List<Value> getTransformResultsList() {
    return transformResults_;
  }
  /**
   * Returns the same list as getTransformResultsList; the wildcard type lets a Value list serve as
   * a ValueOrBuilder list.
   */
  public java.util.List<? extends ValueOrBuilder>
      getTransformResultsOrBuilderList() {
    return transformResults_;
  }
  public int getTransformResultsCount() {
    return transformResults_.size();
  }
  public Value getTransformResults(int index) {
    // Follows java.util.List bounds, so an index outside 0 to count minus 1 throws
    // IndexOutOfBoundsException.
    return transformResults_.get(index);
  }
  public ValueOrBuilder getTransformResultsOrBuilder(
      int index) {
    return transformResults_.get(index);
  }

  /**
   * -1 means not yet computed, 1 means true and 0 means false.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field here is required, so the first call records true and later calls return it from the
    // cache.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws java.io.IOException {
    // Field 1 is written only when set, so an absent update time costs no bytes; field 2 writes
    // one length-delimited entry per element, in list order.
    if (updateTime_ != null) {
      output.writeMessage(1, getUpdateTime());
    }
    for (int i = 0; i < transformResults_.size(); i++) {
      output.writeMessage(2, transformResults_.get(i));
    }
  }

  @Override
  public int getSerializedSize() {
    // -1 marks the size as not yet computed; caching works because the fields never change after
    // construction.
    int size = memoizedSize;
    if (size != -1) return size;

    // Sums the same fields in the same order as writeTo, so the cached value matches what writeTo
    // emits; a Timestamp of 10 encoded bytes adds 1 tag byte + 1 length byte + 10 = 12.
    size = 0;
    if (updateTime_ != null) {
      size += CodedOutputStream
        .computeMessageSize(1, getUpdateTime());
    }
    for (int i = 0; i < transformResults_.size(); i++) {
      size += CodedOutputStream
        .computeMessageSize(2, transformResults_.get(i));
    }
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of any other type fall back to the superclass comparison.
    if (!(obj instanceof WriteResult)) {
      return super.equals(obj);
    }
    WriteResult other = (WriteResult) obj;

    boolean result = true;
    // Presence must match first, because an absent update time and an explicitly set default
    // Timestamp both read as the default through getUpdateTime.
    result = result && (hasUpdateTime() == other.hasUpdateTime());
    if (hasUpdateTime()) {
      result = result && getUpdateTime()
          .equals(other.getUpdateTime());
    }
    // List equality compares elements pairwise in order, so the same values in a different order
    // are unequal.
    result = result && getTransformResultsList()
        .equals(other.getTransformResultsList());
    return result;
  }

  @Override
  public int hashCode() {
    // 0 means not yet computed; a hash that really comes out as 0 is recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    // Mixes the descriptor, then each present field's number and value with distinct multipliers,
    // so messages equal under equals hash alike; an empty list contributes nothing, just like an
    // absent field.
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    if (hasUpdateTime()) {
      hash = (37 * hash) + UPDATE_TIME_FIELD_NUMBER;
      hash = (53 * hash) + getUpdateTime().hashCode();
    }
    if (getTransformResultsCount() > 0) {
      hash = (37 * hash) + TRANSFORM_RESULTS_FIELD_NUMBER;
      hash = (53 * hash) + getTransformResultsList().hashCode();
    }
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  /**
   * The parseFrom overloads delegate to PARSER and so to the stream constructor; overloads taking
   * a registry pass it down to the nested Timestamp and Value reads.
   */
  public static WriteResult parseFrom(
      java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WriteResult parseFrom(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WriteResult parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WriteResult parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static WriteResult parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static WriteResult parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  /**
   * parseWithIOException rethrows an underlying stream failure as its original IOException instead
   * of leaving it wrapped.
   */
  public static WriteResult parseFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static WriteResult parseFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }
  /**
   * Reads a varint length prefix and then exactly that many bytes, so several messages can be read
   * one after another from one stream.
   */
  public static WriteResult parseDelimitedFrom(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static WriteResult parseDelimitedFrom(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static WriteResult parseFrom(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input);
  }
  public static WriteResult parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageV3
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  /**
   * Every new builder starts from the default instance, which toBuilder turns into an empty
   * Builder.
   */
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(WriteResult prototype) {
    // Copies the prototype's set fields into a fresh builder through mergeFrom.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The default instance has nothing to copy, so the merge is skipped for it.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * The result of applying a write.
   * </pre>
   *
   * Protobuf type {@code google.firestore.v1beta1.WriteResult}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      WriteResultOrBuilder {
    public static final com.google.protobuf.Descriptors.Descriptor
        getDescriptor() {
      return WriteProto.internal_static_google_firestore_v1beta1_WriteResult_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return WriteProto.internal_static_google_firestore_v1beta1_WriteResult_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              WriteResult.class, WriteResult.Builder.class);
    }

    // Construct using com.google.firestore.v1beta1.WriteResult.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    /**
     * When the global alwaysUseFieldBuilders flag is set, field 2 switches to builder mode at
     * once; otherwise the plain fields are used until a nested builder is requested.
     */
    private void maybeForceBuilderInitialization() {
      if (com.google.protobuf.GeneratedMessageV3
              .alwaysUseFieldBuilders) {
        getTransformResultsFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      // Both branches drop the update time; in builder mode the field builder is discarded too, so
      // the next access starts again in plain mode.
      if (updateTimeBuilder_ == null) {
        updateTime_ = null;
      } else {
        updateTime_ = null;
        updateTimeBuilder_ = null;
      }
      // In plain mode the list returns to the shared emptyList and the ownership bit is cleared;
      // in builder mode the field builder is emptied but kept.
      if (transformResultsBuilder_ == null) {
        transformResults_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        transformResultsBuilder_.clear();
      }
      return this;
    }

    @Override
    public com.google.protobuf.Descriptors.Descriptor
        getDescriptorForType() {
      return WriteProto.internal_static_google_firestore_v1beta1_WriteResult_descriptor;
    }

    @Override
    public WriteResult getDefaultInstanceForType() {
      return WriteResult.getDefaultInstance();
    }

    @Override
    public WriteResult build() {
      // buildPartial performs no checks; build adds the initialization check, which never fails
      // here because isInitialized always ends up true.
      WriteResult result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public WriteResult buildPartial() {
      // The private constructor only passes this builder to the superclass; the fields are copied
      // in afterwards.
      WriteResult result = new WriteResult(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      // In builder mode the nested builder produces the Timestamp; otherwise the stored reference
      // is handed over directly.
      if (updateTimeBuilder_ == null) {
        result.updateTime_ = updateTime_;
      } else {
        result.updateTime_ = updateTimeBuilder_.build();
      }
      if (transformResultsBuilder_ == null) {
        // An owned mutable list is frozen as an unmodifiable view and the ownership bit cleared,
        // so a later edit through this builder copies the list first instead of changing the built
        // message.
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
          transformResults_ = java.util.Collections.unmodifiableList(transformResults_);
          bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.transformResults_ = transformResults_;
      } else {
        result.transformResults_ = transformResultsBuilder_.build();
      }
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        com.google.protobuf.Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        com.google.protobuf.Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        com.google.protobuf.Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(com.google.protobuf.Message other) {
      // Messages of this type use the typed merge below; any other Message goes through the
      // superclass's descriptor-based merge.
      if (other instanceof WriteResult) {
        return mergeFrom((WriteResult)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(WriteResult other) {
      // Merging the default instance changes nothing, so it returns at once.
      if (other == WriteResult.getDefaultInstance()) return this;
      if (other.hasUpdateTime()) {
        // The update time is merged field by field into any existing value rather than replacing
        // it.
        mergeUpdateTime(other.getUpdateTime());
      }
      if (transformResultsBuilder_ == null) {
        // Plain mode: an empty list here adopts the other message's list by reference with the
        // ownership bit cleared, so it is copied before any later edit; otherwise the elements are
        // appended to an owned copy, e.g. merging [a, b] into [c] gives [c, a, b].
        if (!other.transformResults_.isEmpty()) {
          if (transformResults_.isEmpty()) {
            transformResults_ = other.transformResults_;
            bitField0_ = (bitField0_ & ~0x00000002);
          } else {
            ensureTransformResultsIsMutable();
            transformResults_.addAll(other.transformResults_);
          }
          onChanged();
        }
      } else {
        if (!other.transformResults_.isEmpty()) {
          // Builder mode with an empty field builder: it is disposed and the other list adopted
          // the same way, and a new field builder is made only if alwaysUseFieldBuilders requires
          // one.
          if (transformResultsBuilder_.isEmpty()) {
            transformResultsBuilder_.dispose();
            transformResultsBuilder_ = null;
            transformResults_ = other.transformResults_;
            bitField0_ = (bitField0_ & ~0x00000002);
            transformResultsBuilder_ = 
              com.google.protobuf.GeneratedMessageV3.alwaysUseFieldBuilders ?
                 getTransformResultsFieldBuilder() : null;
          } else {
            transformResultsBuilder_.addAllMessages(other.transformResults_);
          }
        }
      }
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      // Parses a complete message first, then merges it into this builder.
      WriteResult parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse error the partly read message is still merged by the finally block before the
        // exception is rethrown, so fields read before the failure are kept.
        parsedMessage = (WriteResult) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    /**
     * Only bit 0x00000002 is used: set when transformResults_ is an ArrayList this builder created
     * and may change, clear when it is emptyList or a list shared with a message.
     */
    private int bitField0_;

    /**
     * Plain-mode storage for field 1; once updateTimeBuilder_ exists it holds the value and this
     * field stays null, so accessors check the builder first.
     */
    private Timestamp updateTime_ = null;
    private com.google.protobuf.SingleFieldBuilderV3<
        Timestamp, Timestamp.Builder, TimestampOrBuilder> updateTimeBuilder_;
    public boolean hasUpdateTime() {
      // In builder mode the field counts as present even if the nested builder still holds a
      // default Timestamp.
      return updateTimeBuilder_ != null || updateTime_ != null;
    }
    public Timestamp getUpdateTime() {
      if (updateTimeBuilder_ == null) {
        return updateTime_ == null ? Timestamp.getDefaultInstance() : updateTime_;
      } else {
        return updateTimeBuilder_.getMessage();
      }
    }
    /**
     * In plain mode a null value throws NullPointerException before anything changes.
     */
    public Builder setUpdateTime(Timestamp value) {
      if (updateTimeBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        updateTime_ = value;
        onChanged();
      } else {
        updateTimeBuilder_.setMessage(value);
      }

      return this;
    }
    public Builder setUpdateTime(
        Timestamp.Builder builderForValue) {
      if (updateTimeBuilder_ == null) {
        // The argument is built at once, so later edits to that builder do not reach this one.
        updateTime_ = builderForValue.build();
        onChanged();
      } else {
        updateTimeBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    public Builder mergeUpdateTime(Timestamp value) {
      if (updateTimeBuilder_ == null) {
        // With an existing value, the set fields of value overwrite or extend it through
        // Timestamp's merge; with none, value is taken as it is.
        if (updateTime_ != null) {
          updateTime_ =
            Timestamp.newBuilder(updateTime_).mergeFrom(value).buildPartial();
        } else {
          updateTime_ = value;
        }
        onChanged();
      } else {
        updateTimeBuilder_.mergeFrom(value);
      }

      return this;
    }
    public Builder clearUpdateTime() {
      if (updateTimeBuilder_ == null) {
        updateTime_ = null;
        onChanged();
      } else {
        updateTime_ = null;
        updateTimeBuilder_ = null;
      }

      return this;
    }
    /**
     * Switches field 1 to builder mode and returns the nested builder, whose state buildPartial
     * later builds into the message.
     */
    public Timestamp.Builder getUpdateTimeBuilder() {
      
      onChanged();
      return getUpdateTimeFieldBuilder().getBuilder();
    }
    public TimestampOrBuilder getUpdateTimeOrBuilder() {
      if (updateTimeBuilder_ != null) {
        return updateTimeBuilder_.getMessageOrBuilder();
      } else {
        return updateTime_ == null ?
            Timestamp.getDefaultInstance() : updateTime_;
      }
    }
    private com.google.protobuf.SingleFieldBuilderV3<
        Timestamp, Timestamp.Builder, TimestampOrBuilder>
        getUpdateTimeFieldBuilder() {
      // Created on first request from the current value, or the default Timestamp when absent;
      // updateTime_ is then nulled so the field builder alone holds the value.
      if (updateTimeBuilder_ == null) {
        updateTimeBuilder_ = new com.google.protobuf.SingleFieldBuilderV3<
            Timestamp, Timestamp.Builder, TimestampOrBuilder>(
                getUpdateTime(),
                getParentForChildren(),
                isClean());
        updateTime_ = null;
      }
      return updateTimeBuilder_;
    }

    /**
     * Plain-mode storage for field 2; set to null once transformResultsBuilder_ is created.
     */
    private java.util.List<Value> transformResults_ =
      java.util.Collections.emptyList();
    /**
     * Copy-on-write: before the first edit, a list this builder does not own is copied into a new
     * ArrayList, so emptyList and lists shared with built messages are never modified.
     */
    private void ensureTransformResultsIsMutable() {
      if (!((bitField0_ & 0x00000002) == 0x00000002)) {
        transformResults_ = new java.util.ArrayList<Value>(transformResults_);
        bitField0_ |= 0x00000002;
       }
    }

    private com.google.protobuf.RepeatedFieldBuilderV3<
        Value, Value.Builder, ValueOrBuilder> transformResultsBuilder_;

    /**
     * Plain mode returns a read-only view so callers cannot edit the list around the ownership
     * bit.
     */
    public java.util.List<Value> getTransformResultsList() {
      if (transformResultsBuilder_ == null) {
        return java.util.Collections.unmodifiableList(transformResults_);
      } else {
        return transformResultsBuilder_.getMessageList();
      }
    }
    public int getTransformResultsCount() {
      if (transformResultsBuilder_ == null) {
        return transformResults_.size();
      } else {
        return transformResultsBuilder_.getCount();
      }
    }
    public Value getTransformResults(int index) {
      if (transformResultsBuilder_ == null) {
        return transformResults_.get(index);
      } else {
        return transformResultsBuilder_.getMessage(index);
      }
    }
    /**
     * The index must lie within the current list; this and the indexed add methods follow
     * java.util.List bounds rules.
     */
    public Builder setTransformResults(
        int index, Value value) {
      if (transformResultsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureTransformResultsIsMutable();
        transformResults_.set(index, value);
        onChanged();
      } else {
        transformResultsBuilder_.setMessage(index, value);
      }
      return this;
    }
    public Builder setTransformResults(
        int index, Value.Builder builderForValue) {
      if (transformResultsBuilder_ == null) {
        ensureTransformResultsIsMutable();
        transformResults_.set(index, builderForValue.build());
        onChanged();
      } else {
        transformResultsBuilder_.setMessage(index, builderForValue.build());
      }
      return this;
    }
    public Builder addTransformResults(Value value) {
      if (transformResultsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureTransformResultsIsMutable();
        transformResults_.add(value);
        onChanged();
      } else {
        transformResultsBuilder_.addMessage(value);
      }
      return this;
    }
    public Builder addTransformResults(
        int index, Value value) {
      if (transformResultsBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        ensureTransformResultsIsMutable();
        transformResults_.add(index, value);
        onChanged();
      } else {
        transformResultsBuilder_.addMessage(index, value);
      }
      return this;
    }
    public Builder addTransformResults(
        Value.Builder builderForValue) {
      if (transformResultsBuilder_ == null) {
        ensureTransformResultsIsMutable();
        transformResults_.add(builderForValue.build());
        onChanged();
      } else {
        transformResultsBuilder_.addMessage(builderForValue.build());
      }
      return this;
    }
    public Builder addTransformResults(
        int index, Value.Builder builderForValue) {
      if (transformResultsBuilder_ == null) {
        ensureTransformResultsIsMutable();
        transformResults_.add(index, builderForValue.build());
        onChanged();
      } else {
        transformResultsBuilder_.addMessage(index, builderForValue.build());
      }
      return this;
    }
    /**
     * Appends the values in iteration order to an owned copy of the list.
     */
    public Builder addAllTransformResults(
        Iterable<? extends Value> values) {
      if (transformResultsBuilder_ == null) {
        ensureTransformResultsIsMutable();
        com.google.protobuf.AbstractMessageLite.Builder.addAll(
            values, transformResults_);
        onChanged();
      } else {
        transformResultsBuilder_.addAllMessages(values);
      }
      return this;
    }
    /**
     * Plain mode goes back to the shared emptyList instead of clearing in place, because the
     * current list may be shared with a built message.
     */
    public Builder clearTransformResults() {
      if (transformResultsBuilder_ == null) {
        transformResults_ = java.util.Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
      } else {
        transformResultsBuilder_.clear();
      }
      return this;
    }
    public Builder removeTransformResults(int index) {
      if (transformResultsBuilder_ == null) {
        ensureTransformResultsIsMutable();
        transformResults_.remove(index);
        onChanged();
      } else {
        transformResultsBuilder_.remove(index);
      }
      return this;
    }
    /**
     * Forces field 2 into builder mode, as do the other builder-returning methods below; only
     * mergeFrom, adopting another list while the field builder is empty, leaves that mode again.
     */
    public Value.Builder getTransformResultsBuilder(
        int index) {
      return getTransformResultsFieldBuilder().getBuilder(index);
    }
    public ValueOrBuilder getTransformResultsOrBuilder(
        int index) {
      if (transformResultsBuilder_ == null) {
        return transformResults_.get(index);
      } else {
        return transformResultsBuilder_.getMessageOrBuilder(index);
      }
    }
    public java.util.List<? extends ValueOrBuilder>
         getTransformResultsOrBuilderList() {
      if (transformResultsBuilder_ != null) {
        return transformResultsBuilder_.getMessageOrBuilderList();
      } else {
        return java.util.Collections.unmodifiableList(transformResults_);
      }
    }
    public Value.Builder addTransformResultsBuilder() {
      // Appends a new element set to the default Value and returns its builder for in-place
      // editing.
      return getTransformResultsFieldBuilder().addBuilder(
          Value.getDefaultInstance());
    }
    public Value.Builder addTransformResultsBuilder(
        int index) {
      return getTransformResultsFieldBuilder().addBuilder(
          index, Value.getDefaultInstance());
    }
    public java.util.List<Value.Builder>
         getTransformResultsBuilderList() {
      return getTransformResultsFieldBuilder().getBuilderList();
    }
    private com.google.protobuf.RepeatedFieldBuilderV3<
        Value, Value.Builder, ValueOrBuilder>
        getTransformResultsFieldBuilder() {
      // The field builder receives the current list and the ownership bit, which tells it whether
      // it may change that list in place; transformResults_ is then nulled.
      if (transformResultsBuilder_ == null) {
        transformResultsBuilder_ = new com.google.protobuf.RepeatedFieldBuilderV3<
            Value, Value.Builder, ValueOrBuilder>(
                transformResults_,
                ((bitField0_ & 0x00000002) == 0x00000002),
                getParentForChildren(),
                isClean());
        transformResults_ = null;
      }
      return transformResultsBuilder_;
    }
    /**
     * Unknown fields are dropped: both methods ignore their argument and return this builder
     * unchanged, in line with the message's empty getUnknownFields.
     */
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return this;
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return this;
    }
  }

  /**
   * Shared empty message created once at class load; newBuilder, toBuilder and mergeFrom compare
   * against it by identity.
   */
  private static final WriteResult DEFAULT_INSTANCE;
  static {
    DEFAULT_INSTANCE = new WriteResult();
  }

  public static WriteResult getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<WriteResult>
      PARSER = new AbstractParser<WriteResult>() {
    @Override
    public WriteResult parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
        // Each call builds a new message through the stream constructor, with no initialization
        // check.
        return new WriteResult(input, extensionRegistry);
    }
  };

  public static Parser<WriteResult> parser() {
    return PARSER;
  }

  @Override
  public Parser<WriteResult> getParserForType() {
    return PARSER;
  }

  @Override
  public WriteResult getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
