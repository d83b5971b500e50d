/*
 * Implements the protobuf Message interface as a holder for a ServiceException given at
 * construction and read back through getException. Each query and serialization method gives a
 * fixed empty answer: false, zero, null, or nothing written. The exception is the only state, and
 * none of the Message methods read it.
 */
package com.norlator.tworkbench.ttman.server.impl.rpc.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.ServiceException;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/** Placeholder message that only carries a service exception. */
final class DummyErrorMessage implements Message {
    /**
     * Set only by the constructor with no null check, so it may hold null.
     */
    private ServiceException exception;

    public DummyErrorMessage(ServiceException exception) {
        this.exception = exception;
    }

    public ServiceException getException() {
        return exception;
    }

    @Override
    public boolean hasField(Descriptors.FieldDescriptor field) {
        return false;
    }

    @Override
    public UnknownFieldSet getUnknownFields() {
        // Gives null rather than an empty UnknownFieldSet.
        return null;
    }

    @Override
    public int getRepeatedFieldCount(Descriptors.FieldDescriptor field) {
        return 0;
    }

    @Override
    public Object getRepeatedField(Descriptors.FieldDescriptor field, int index) {
        return null;
    }

    @Override
    public Object getField(Descriptors.FieldDescriptor field) {
        return null;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
        return null;
    }

    @Override
    public Map<Descriptors.FieldDescriptor, Object> getAllFields() {
        return null;
    }

    /**
     * Gives false even though no field is required, while findInitializationErrors gives null
     * rather than a list of errors.
     */
    @Override
    public boolean isInitialized() {
        return false;
    }

    /**
     * Writes nothing, which matches getSerializedSize of 0, so the exception never reaches the
     * output.
     */
    @Override
    public void writeTo(OutputStream output) throws IOException {

    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {

    }

    @Override
    public void writeDelimitedTo(OutputStream output) throws IOException {

    }

    @Override
    public ByteString toByteString() {
        return null;
    }

    @Override
    public byte[] toByteArray() {
        return null;
    }

    @Override
    public int getSerializedSize() {
        return 0;
    }

    @Override
    public Builder toBuilder() {
        // No builder exists for this type: toBuilder and newBuilderForType both give null.
        return null;
    }

    @Override
    public Builder newBuilderForType() {
        return null;
    }

    @Override
    public Message getDefaultInstanceForType() {
        return null;
    }

    @Override
    public Parser<? extends Message> getParserForType() {
        // With no parser and no default instance, this type cannot be rebuilt from bytes through
        // the protobuf API.
        return null;
    }

    @Override
    public List<String> findInitializationErrors() {
        return null;
    }

    @Override
    public String getInitializationErrorString() {
        return null;
    }

    @Override
    public boolean hasOneof(Descriptors.OneofDescriptor oneof) {
        return false;
    }

    @Override
    public Descriptors.FieldDescriptor getOneofFieldDescriptor(Descriptors.OneofDescriptor oneof) {
        return null;
    }
}
