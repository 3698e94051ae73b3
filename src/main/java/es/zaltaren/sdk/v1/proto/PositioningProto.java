/*
 * Defines protobuf-lite wire types for positioning: two enums mapping constants to wire numbers,
 * and two messages made only of string fields. Each message keeps an immutable DEFAULT_INSTANCE.
 * Builders start from it and copy before any write, and the base class reaches parsing, merging
 * and builder creation through dynamicMethod. Fields left empty are treated as unset, so they are
 * neither counted in the size nor written. Because the strings start empty and the setters reject
 * null, the isEmpty checks never meet null.
 */
package es.zaltaren.sdk.v1.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;

public final class PositioningProto {
  public enum Environment2
      implements com.google.protobuf.Internal.EnumLite {
    UNKNOWN_ENVIRONMENT(0),
    INDOOR(1),
    OUTDOOR(2),
    UNRECOGNIZED(-1),
    ;

    @Override
    public final int getNumber() {
      return value;
    }

    /**
     * Maps a wire number back to a constant. Any number other than 0, 1 or 2 gives null, and so
     * does -1: UNRECOGNIZED is never returned here.
     */
    public static Environment2 forNumber(int value) {
      switch (value) {
        case 0: return UNKNOWN_ENVIRONMENT;
        case 1: return INDOOR;
        case 2: return OUTDOOR;
        default: return null;
      }
    }

    /**
     * Lookup table that the protobuf runtime can use to resolve numbers; it defers to forNumber,
     * so unknown numbers also resolve to null.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
        Environment2> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<Environment2>() {
            public Environment2 findValueByNumber(int number) {
              return Environment2.forNumber(number);
            }
          };

    private final int value;

    private Environment2(int value) {
      this.value = value;
    }
  }

  public enum PositioningMode
      implements com.google.protobuf.Internal.EnumLite {
    UNKNOWN(0),
    CLOUD(1),
    INPHONE(2),
    HYBRID(3),
    BATTERY_SAVER(4),
    UNRECOGNIZED(-1),
    ;

    @Override
    public final int getNumber() {
      return value;
    }

    /**
     * Wire numbers 0 to 4 map to constants. Every other number, including the -1 held by
     * UNRECOGNIZED, gives null, so callers must handle a null result.
     */
    public static PositioningMode forNumber(int value) {
      switch (value) {
        case 0: return UNKNOWN;
        case 1: return CLOUD;
        case 2: return INPHONE;
        case 3: return HYBRID;
        case 4: return BATTERY_SAVER;
        default: return null;
      }
    }

    private static final com.google.protobuf.Internal.EnumLiteMap<
        PositioningMode> internalValueMap =
          new com.google.protobuf.Internal.EnumLiteMap<PositioningMode>() {
            public PositioningMode findValueByNumber(int number) {
              return PositioningMode.forNumber(number);
            }
          };

    private final int value;

    private PositioningMode(int value) {
      this.value = value;
    }
  }
  public interface PropertiesMessageOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {
  }
  public static final class PropertiesMessage extends
      com.google.protobuf.GeneratedMessageLite<
          PropertiesMessage, PropertiesMessage.PropertiesMessageBuilder> implements
      PropertiesMessageOrBuilder {
    private PropertiesMessage() {
      name_ = "";
      description_ = "";
      address_ = "";
      code_ = "";
    }
    private String name_;

    private String description_;

    private String address_;

    private String code_;

    @Override
    public final int getSerializedSize() {
      // The size is cached in memoizedSerializedSize, and -1 means it has not been computed yet.
      // Since the cache is only filled here, a message that changes after the first call would
      // report a stale size.
      int size = memoizedSerializedSize;
      if (size != -1) {
        return size;
      }
      size = 0;
      // Each non-empty string costs its tag, its length prefix and its UTF-8 bytes. An all-empty
      // message therefore has size 0.
      if (!name_.isEmpty()) {
        size += CodedOutputStream.computeStringSize(1, name_);
      }
      if (!description_.isEmpty()) {
        size += CodedOutputStream.computeStringSize(2, description_);
      }
      if (!address_.isEmpty()) {
        size += CodedOutputStream.computeStringSize(3, address_);
      }
      if (!code_.isEmpty()) {
        size += CodedOutputStream.computeStringSize(4, code_);
      }
      memoizedSerializedSize = size;
      return size;
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException {
      // Fields are written in ascending field-number order, and the writes use the same emptiness
      // checks as getSerializedSize, so the output length matches the computed size.
      if (!name_.isEmpty()) {
        output.writeString(1, name_);
      }
      if (!description_.isEmpty()) {
        output.writeString(2, description_);
      }
      if (!address_.isEmpty()) {
        output.writeString(3, address_);
      }
      if (!code_.isEmpty()) {
        output.writeString(4, code_);
      }
    }

    public static PropertiesMessageBuilder newBuilder() {
      // The builder starts as a view of the shared default instance. The first setter call copies
      // it through copyOnWrite, so the default is never changed.
      return DEFAULT_INSTANCE.toBuilder();
    }
    public static PropertiesMessageBuilder newBuilder(PropertiesMessage prototype) {
      // Starts from the default and merges the prototype through the VISIT branch. Only the
      // prototype's non-empty fields are carried over.
      return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
    }

    public static final class PropertiesMessageBuilder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          PropertiesMessage, PropertiesMessageBuilder> implements
          PropertiesMessageOrBuilder {
      private PropertiesMessageBuilder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * @param value The name to set.
       * @return This builder for chaining.
       */
      public PropertiesMessageBuilder setName(String value) {
        // The copy happens before the null check, so a null argument still leaves the builder with
        // its own mutable copy, but no field is changed.
        copyOnWrite();
        if (value == null) {
          throw new NullPointerException();
        }
        instance.name_ = value;
        return this;
      }

      /**
       * @param value The description to set.
       * @return This builder for chaining.
       */
      public PropertiesMessageBuilder setDescription(String value) {
        copyOnWrite();
        if (value == null) {
          throw new NullPointerException();
        }
        instance.description_ = value;
        return this;
      }

      /**
       * @param value The address to set.
       * @return This builder for chaining.
       */
      public PropertiesMessageBuilder setAddress(String value) {
        copyOnWrite();
        if (value == null) {
          throw new NullPointerException();
        }
        instance.address_ = value;
        return this;
      }

      /**
       * @param value The code to set.
       * @return This builder for chaining.
       */
      public PropertiesMessageBuilder setCode(String value) {
        copyOnWrite();
        if (value == null) {
          throw new NullPointerException();
        }
        instance.code_ = value;
        return this;
      }

    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        // The base class asks for a fresh mutable message here, for example when copyOnWrite needs
        // a copy or when parsing starts.
        case NEW_MUTABLE_INSTANCE: {
          return new PropertiesMessage();
        }
        case IS_INITIALIZED: {
          // A non-null result tells the base class the message is initialized. There are no
          // required fields, so the answer is always yes.
          return DEFAULT_INSTANCE;
        }
        case MAKE_IMMUTABLE: {
          // The fields are immutable Strings, so there is nothing extra to freeze.
          return null;
        }
        case NEW_BUILDER: {
          return new PropertiesMessageBuilder();
        }
        case VISIT: {
          GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
          PropertiesMessage other = (PropertiesMessage) arg1;
          // visitString gets the presence of each side, judged by non-emptiness. When merging, a
          // non-empty value from other replaces this one, and an empty one leaves this field as it
          // is.
          name_ = visitor.visitString(!name_.isEmpty(), name_,
              !other.name_.isEmpty(), other.name_);
          description_ = visitor.visitString(!description_.isEmpty(), description_,
              !other.description_.isEmpty(), other.description_);
          address_ = visitor.visitString(!address_.isEmpty(), address_,
              !other.address_.isEmpty(), other.address_);
          code_ = visitor.visitString(!code_.isEmpty(), code_,
              !other.code_.isEmpty(), other.code_);
          if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
          }
          return this;
        }
        case MERGE_FROM_STREAM: {
          CodedInputStream input = (CodedInputStream) arg0;
          boolean done = false;
          // The loop reads tags until end of input (tag 0) or until skipField reports an end-group
          // tag. If a field appears twice, the last value read wins.
          while (!done) {
            try {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                // Each tag is the field number shifted left by 3, ORed with wire type 2 for
                // length-delimited data: field 1 gives 10, field 2 gives 18, field 3 gives 26 and
                // field 4 gives 34.
                case 10:
                  name_ = input.readStringRequireUtf8();
                  break;
                case 18:
                  description_ = input.readStringRequireUtf8();
                  break;
                case 26:
                  address_ = input.readStringRequireUtf8();
                  break;
                case 34:
                  code_ = input.readStringRequireUtf8();
                  break;
                default:
                  // Unknown fields are skipped rather than kept, so they are lost on
                  // re-serialization.
                  if (!input.skipField(tag)) {
                    done = true;
                  }
                  break;
              }
            } catch (InvalidProtocolBufferException e) {
              // Parse errors carry the partly filled message and are wrapped unchecked, because
              // dynamicMethod cannot throw checked exceptions. Plain IOExceptions are first turned
              // into InvalidProtocolBufferException.
              throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (IOException e) {
              throw new RuntimeException(
                  new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
            }
          }
        }
        // fall through
        case GET_DEFAULT_INSTANCE: {
          // After a stream merge, control falls through to here and returns the default instance;
          // the parsed data is left in this.
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          // Double-checked lazy creation: the volatile PARSER is read once without the lock and
          // again under the class lock, so only one parser is ever published.
          com.google.protobuf.Parser<PropertiesMessage> parser = PARSER;
          if (parser == null) {
            synchronized (PropertiesMessage.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<PropertiesMessage>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
      }
      // Reached only for a method kind that none of the cases handle.
      throw new UnsupportedOperationException();
    }


    private static final PropertiesMessage DEFAULT_INSTANCE;
    static {
      // Built once when the class loads and frozen at once, so builders and parsers can share it.
      DEFAULT_INSTANCE = new PropertiesMessage();
      DEFAULT_INSTANCE.makeImmutable();
    }

    public static PropertiesMessage getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<PropertiesMessage> PARSER;

    public static com.google.protobuf.Parser<PropertiesMessage> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface IdentifierMessageOrBuilder extends
      com.google.protobuf.MessageLiteOrBuilder {
  }
  public static final class IdentifierMessage extends
      com.google.protobuf.GeneratedMessageLite<
          IdentifierMessage, IdentifierMessage.IdentifierMessageBuilder> implements
          IdentifierMessageOrBuilder {
    private IdentifierMessage() {
      identifier_ = "";
    }
    private String identifier_;

    @Override
    public final int getSerializedSize() {
      // Same caching as in PropertiesMessage: -1 marks a size not yet computed.
      int size = memoizedSerializedSize;
      if (size != -1) {
        return size;
      }
      size = 0;
      // An empty identifier adds nothing, so the default message serializes to zero bytes.
      if (!identifier_.isEmpty()) {
        size += CodedOutputStream.computeStringSize(1, identifier_);
      }
      memoizedSerializedSize = size;
      return size;
    }

    @Override
    public final void writeTo(CodedOutputStream output) throws IOException {
      // Field 1 is written only when set, which keeps the output in line with getSerializedSize.
      if (!identifier_.isEmpty()) {
        output.writeString(1, identifier_);
      }
    }

    public static IdentifierMessageBuilder newBuilder() {
      // The builder shares DEFAULT_INSTANCE until its first setter call copies it.
      return DEFAULT_INSTANCE.toBuilder();
    }

    public static final class IdentifierMessageBuilder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
            IdentifierMessage, IdentifierMessageBuilder> implements
            IdentifierMessageOrBuilder {
      private IdentifierMessageBuilder() {
        super(DEFAULT_INSTANCE);
      }


      /**
       * @param value The identifier to set.
       * @return This builder for chaining.
       */
      public IdentifierMessageBuilder setIdentifier(String value) {
        // The copy comes before the null check, so the shared default is never touched, even when
        // the call throws.
        copyOnWrite();
        if (value == null) {
          throw new NullPointerException();
        }
        instance.identifier_ = value;
        return this;
      }

    }
    @Override
    @SuppressWarnings({"unchecked", "fallthrough"})
    protected final Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new IdentifierMessage();
        }
        case IS_INITIALIZED: {
          // No required fields, so the non-null result always reports the message as initialized.
          return DEFAULT_INSTANCE;
        }
        case MAKE_IMMUTABLE: {
          return null;
        }
        case NEW_BUILDER: {
          return new IdentifierMessageBuilder();
        }
        case VISIT: {
          GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
          IdentifierMessage other = (IdentifierMessage) arg1;
          // Presence is judged by non-emptiness. A merge takes other's identifier only when it is
          // non-empty.
          identifier_ = visitor.visitString(!identifier_.isEmpty(), identifier_,
              !other.identifier_.isEmpty(), other.identifier_);
          if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
          }
          return this;
        }
        case MERGE_FROM_STREAM: {
          CodedInputStream input = (CodedInputStream) arg0;
          boolean done = false;
          // The loop stops at tag 0 or when skipField hits an end-group tag. Tag 10 is field 1
          // with the length-delimited wire type, and any other tag is skipped and dropped.
          while (!done) {
            try {
              int tag = input.readTag();
              switch (tag) {
                case 0:
                  done = true;
                  break;
                case 10:
                  identifier_ = input.readStringRequireUtf8();
                  break;
                default:
                  if (!input.skipField(tag)) {
                    done = true;
                  }
                  break;
              }
            } catch (InvalidProtocolBufferException e) {
              // Both error paths attach the partly parsed message and rethrow unchecked.
              throw new RuntimeException(e.setUnfinishedMessage(this));
            } catch (IOException e) {
              throw new RuntimeException(
                  new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this));
            }
          }
        }
        // fall through
        case GET_DEFAULT_INSTANCE: {
          // A finished stream merge falls through to this case as well.
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          // The same lazy, lock-guarded creation as for PropertiesMessage, using the volatile
          // PARSER field.
          com.google.protobuf.Parser<IdentifierMessage> parser = PARSER;
          if (parser == null) {
            synchronized (IdentifierMessage.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<IdentifierMessage>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
      }
      throw new UnsupportedOperationException();
    }


    private static final IdentifierMessage DEFAULT_INSTANCE;
    static {
      // Created and frozen during class loading, before any builder or parser can use it.
      DEFAULT_INSTANCE = new IdentifierMessage();
      DEFAULT_INSTANCE.makeImmutable();
    }

    private static volatile com.google.protobuf.Parser<IdentifierMessage> PARSER;

    public static com.google.protobuf.Parser<IdentifierMessage> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

}
