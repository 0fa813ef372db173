/*
 * Defines the ClusterManager gRPC contract that nodes use to talk to each other, and builds both
 * the server side and three kinds of client stub from the same six method descriptors. Each
 * descriptor fixes a call's full name, its call type and the protobuf marshallers for its request
 * and response. On the server, bindService pairs each descriptor with a MethodHandlers instance
 * holding an integer id, and that handler switches on the id to call the matching overridable
 * method of ClusterManagerImplBase. On the client, each stub passes the same descriptor, with its
 * channel and call options, to the gRPC client call helpers. A lazily built service descriptor
 * ties the methods to the protobuf file schema.
 */
package io.obrelia.eventstore.grpc.internal;

import static io.grpc.MethodDescriptor.generateFullMethodName;
import static io.grpc.stub.ClientCalls.asyncClientStreamingCall;
import static io.grpc.stub.ClientCalls.asyncServerStreamingCall;
import static io.grpc.stub.ClientCalls.asyncUnaryCall;
import static io.grpc.stub.ClientCalls.blockingServerStreamingCall;
import static io.grpc.stub.ClientCalls.blockingUnaryCall;
import static io.grpc.stub.ClientCalls.futureUnaryCall;
import static io.grpc.stub.ServerCalls.asyncClientStreamingCall;
import static io.grpc.stub.ServerCalls.asyncServerStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnaryCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedStreamingCall;
import static io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall;

public class ClusterManagerGrpc {

  /**
   * The class holds only static members and nested types, so it is never instantiated.
   */
  private ClusterManagerGrpc() {}

  /**
   * Each descriptor below repeats this service name as a literal prefix instead of using this
   * constant, so renaming the service means changing every one of them.
   */
  public static final String SERVICE_NAME = "io.obrelia.eventstore.grpc.internal.ClusterManager";

  // Static method descriptors that strictly reflect the proto.
  public static final io.grpc.MethodDescriptor<io.obrelia.eventstore.grpc.internal.NodeInfo,
      io.obrelia.eventstore.grpc.internal.NodeInfo> METHOD_JOIN =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "io.obrelia.eventstore.grpc.internal.ClusterManager", "Join"),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.NodeInfo.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.NodeInfo.getDefaultInstance()));
  /**
   * Join above is server streaming: one NodeInfo request, any number of NodeInfo replies.
   * MasterConfirmation is unary, sending one NodeInfo and receiving one Confirmation, and so are
   * RequestLeader and DeleteNode below.
   */
  public static final io.grpc.MethodDescriptor<io.obrelia.eventstore.grpc.internal.NodeInfo,
      io.obrelia.eventstore.grpc.internal.Confirmation> METHOD_MASTER_CONFIRMATION =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "io.obrelia.eventstore.grpc.internal.ClusterManager", "MasterConfirmation"),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.NodeInfo.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.Confirmation.getDefaultInstance()));
  public static final io.grpc.MethodDescriptor<io.obrelia.eventstore.grpc.internal.NodeInfo,
      io.obrelia.eventstore.grpc.internal.Confirmation> METHOD_REQUEST_LEADER =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "io.obrelia.eventstore.grpc.internal.ClusterManager", "RequestLeader"),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.NodeInfo.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.Confirmation.getDefaultInstance()));
  public static final io.grpc.MethodDescriptor<io.obrelia.eventstore.grpc.internal.NodeInfo,
      io.obrelia.eventstore.grpc.internal.Confirmation> METHOD_DELETE_NODE =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.UNARY,
          generateFullMethodName(
              "io.obrelia.eventstore.grpc.internal.ClusterManager", "DeleteNode"),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.NodeInfo.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.Confirmation.getDefaultInstance()));
  /**
   * Server streaming: one GetApplicationsRequest in, a stream of Application messages out until
   * the server completes.
   */
  public static final io.grpc.MethodDescriptor<io.obrelia.eventstore.grpc.internal.GetApplicationsRequest,
      io.obrelia.eventstore.grpc.internal.Application> METHOD_GET_APPLICATIONS =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.SERVER_STREAMING,
          generateFullMethodName(
              "io.obrelia.eventstore.grpc.internal.ClusterManager", "GetApplications"),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.GetApplicationsRequest.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.Application.getDefaultInstance()));
  /**
   * Client streaming: the caller sends many Application messages and receives a single
   * Confirmation once it closes its side.
   */
  public static final io.grpc.MethodDescriptor<io.obrelia.eventstore.grpc.internal.Application,
      io.obrelia.eventstore.grpc.internal.Confirmation> METHOD_PUSH_APPLICATIONS =
      io.grpc.MethodDescriptor.create(
          io.grpc.MethodDescriptor.MethodType.CLIENT_STREAMING,
          generateFullMethodName(
              "io.obrelia.eventstore.grpc.internal.ClusterManager", "PushApplications"),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.Application.getDefaultInstance()),
          io.grpc.protobuf.ProtoUtils.marshaller(io.obrelia.eventstore.grpc.internal.Confirmation.getDefaultInstance()));

  /**
   * Creates a new async stub that supports all call types for the service
   */
  public static ClusterManagerStub newStub(io.grpc.Channel channel) {
    // The async stub covers all six calls; each call returns at once and results arrive on a
    // StreamObserver.
    return new ClusterManagerStub(channel);
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static ClusterManagerBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Server-streaming calls return an Iterator whose next blocks until a message arrives. There
    // is no pushApplications here, because a client-streaming call needs an observer through which
    // the caller sends its requests.
    return new ClusterManagerBlockingStub(channel);
  }

  /**
   * Creates a new ListenableFuture-style stub that supports unary calls on the service
   */
  public static ClusterManagerFutureStub newFutureStub(
      io.grpc.Channel channel) {
    // Only the three unary calls are offered, each returning a ListenableFuture of its
    // Confirmation.
    return new ClusterManagerFutureStub(channel);
  }

  /**
   * A server implementation subclasses this and overrides the methods it serves; any method left
   * unchanged answers the caller with an UNIMPLEMENTED status.
   */
  public static abstract class ClusterManagerImplBase implements io.grpc.BindableService {

    public void join(io.obrelia.eventstore.grpc.internal.NodeInfo request,
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.NodeInfo> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_JOIN, responseObserver);
    }

    public void masterConfirmation(io.obrelia.eventstore.grpc.internal.NodeInfo request,
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_MASTER_CONFIRMATION, responseObserver);
    }

    public void requestLeader(io.obrelia.eventstore.grpc.internal.NodeInfo request,
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_REQUEST_LEADER, responseObserver);
    }

    public void deleteNode(io.obrelia.eventstore.grpc.internal.NodeInfo request,
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_DELETE_NODE, responseObserver);
    }

    public void getApplications(io.obrelia.eventstore.grpc.internal.GetApplicationsRequest request,
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Application> responseObserver) {
      asyncUnimplementedUnaryCall(METHOD_GET_APPLICATIONS, responseObserver);
    }

    public io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Application> pushApplications(
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation> responseObserver) {
      // The returned observer receives the client's Application messages; in this default it
      // ignores them while the caller is told the method is UNIMPLEMENTED.
      return asyncUnimplementedStreamingCall(METHOD_PUSH_APPLICATIONS, responseObserver);
    }

    /**
     * Final so subclasses cannot change the wiring. Each addMethod pairs a descriptor with the
     * server helper for its call type, and the METHODID passed to MethodHandlers must belong to
     * the same method, because the handler picks the implementation by that id alone.
     */
    @Override public final io.grpc.ServerServiceDefinition bindService() {
      return io.grpc.ServerServiceDefinition.builder(getServiceDescriptor())
          .addMethod(
            METHOD_JOIN,
            asyncServerStreamingCall(
              new MethodHandlers<
                io.obrelia.eventstore.grpc.internal.NodeInfo,
                io.obrelia.eventstore.grpc.internal.NodeInfo>(
                  this, METHODID_JOIN)))
          .addMethod(
            METHOD_MASTER_CONFIRMATION,
            asyncUnaryCall(
              new MethodHandlers<
                io.obrelia.eventstore.grpc.internal.NodeInfo,
                io.obrelia.eventstore.grpc.internal.Confirmation>(
                  this, METHODID_MASTER_CONFIRMATION)))
          .addMethod(
            METHOD_REQUEST_LEADER,
            asyncUnaryCall(
              new MethodHandlers<
                io.obrelia.eventstore.grpc.internal.NodeInfo,
                io.obrelia.eventstore.grpc.internal.Confirmation>(
                  this, METHODID_REQUEST_LEADER)))
          .addMethod(
            METHOD_DELETE_NODE,
            asyncUnaryCall(
              new MethodHandlers<
                io.obrelia.eventstore.grpc.internal.NodeInfo,
                io.obrelia.eventstore.grpc.internal.Confirmation>(
                  this, METHODID_DELETE_NODE)))
          .addMethod(
            METHOD_GET_APPLICATIONS,
            asyncServerStreamingCall(
              new MethodHandlers<
                io.obrelia.eventstore.grpc.internal.GetApplicationsRequest,
                io.obrelia.eventstore.grpc.internal.Application>(
                  this, METHODID_GET_APPLICATIONS)))
          .addMethod(
            METHOD_PUSH_APPLICATIONS,
            asyncClientStreamingCall(
              new MethodHandlers<
                io.obrelia.eventstore.grpc.internal.Application,
                io.obrelia.eventstore.grpc.internal.Confirmation>(
                  this, METHODID_PUSH_APPLICATIONS)))
          .build();
    }
  }

  /**
   * Each call builds a fresh ClientCall from this stub's channel and options, so one stub can run
   * many calls at once.
   */
  public static final class ClusterManagerStub extends io.grpc.stub.AbstractStub<ClusterManagerStub> {
    private ClusterManagerStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ClusterManagerStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this whenever a with-method changes the options, such as a deadline, so
     * each such change yields a new stub and leaves this one as it was.
     */
    @Override
    protected ClusterManagerStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ClusterManagerStub(channel, callOptions);
    }

    /**
     * The caller's observer may get many NodeInfo messages through onNext before onCompleted or
     * onError ends the call.
     */
    public void join(io.obrelia.eventstore.grpc.internal.NodeInfo request,
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.NodeInfo> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_JOIN, getCallOptions()), request, responseObserver);
    }

    public void masterConfirmation(io.obrelia.eventstore.grpc.internal.NodeInfo request,
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_MASTER_CONFIRMATION, getCallOptions()), request, responseObserver);
    }

    public void requestLeader(io.obrelia.eventstore.grpc.internal.NodeInfo request,
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_REQUEST_LEADER, getCallOptions()), request, responseObserver);
    }

    public void deleteNode(io.obrelia.eventstore.grpc.internal.NodeInfo request,
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation> responseObserver) {
      asyncUnaryCall(
          getChannel().newCall(METHOD_DELETE_NODE, getCallOptions()), request, responseObserver);
    }

    public void getApplications(io.obrelia.eventstore.grpc.internal.GetApplicationsRequest request,
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Application> responseObserver) {
      asyncServerStreamingCall(
          getChannel().newCall(METHOD_GET_APPLICATIONS, getCallOptions()), request, responseObserver);
    }

    /**
     * The caller sends Application messages through the returned observer and must call its
     * onCompleted to end the stream; the single Confirmation then arrives on responseObserver.
     */
    public io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Application> pushApplications(
        io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation> responseObserver) {
      return asyncClientStreamingCall(
          getChannel().newCall(METHOD_PUSH_APPLICATIONS, getCallOptions()), responseObserver);
    }
  }

  /**
   * Unary calls block the calling thread until the reply arrives; a failed call is thrown as a
   * StatusRuntimeException instead of being returned.
   */
  public static final class ClusterManagerBlockingStub extends io.grpc.stub.AbstractStub<ClusterManagerBlockingStub> {
    private ClusterManagerBlockingStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ClusterManagerBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected ClusterManagerBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ClusterManagerBlockingStub(channel, callOptions);
    }

    /**
     * The Iterator yields each NodeInfo as it arrives; reading it to its end is what finishes the
     * call.
     */
    public java.util.Iterator<io.obrelia.eventstore.grpc.internal.NodeInfo> join(
        io.obrelia.eventstore.grpc.internal.NodeInfo request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_JOIN, getCallOptions(), request);
    }

    /**
     * Returns the one Confirmation the server sent.
     */
    public io.obrelia.eventstore.grpc.internal.Confirmation masterConfirmation(io.obrelia.eventstore.grpc.internal.NodeInfo request) {
      return blockingUnaryCall(
          getChannel(), METHOD_MASTER_CONFIRMATION, getCallOptions(), request);
    }

    public io.obrelia.eventstore.grpc.internal.Confirmation requestLeader(io.obrelia.eventstore.grpc.internal.NodeInfo request) {
      return blockingUnaryCall(
          getChannel(), METHOD_REQUEST_LEADER, getCallOptions(), request);
    }

    public io.obrelia.eventstore.grpc.internal.Confirmation deleteNode(io.obrelia.eventstore.grpc.internal.NodeInfo request) {
      return blockingUnaryCall(
          getChannel(), METHOD_DELETE_NODE, getCallOptions(), request);
    }

    public java.util.Iterator<io.obrelia.eventstore.grpc.internal.Application> getApplications(
        io.obrelia.eventstore.grpc.internal.GetApplicationsRequest request) {
      return blockingServerStreamingCall(
          getChannel(), METHOD_GET_APPLICATIONS, getCallOptions(), request);
    }
  }

  /**
   * Suited to callers that want to attach callbacks or wait later; the future fails with the
   * call's error status if the call does not succeed.
   */
  public static final class ClusterManagerFutureStub extends io.grpc.stub.AbstractStub<ClusterManagerFutureStub> {
    private ClusterManagerFutureStub(io.grpc.Channel channel) {
      super(channel);
    }

    private ClusterManagerFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    protected ClusterManagerFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new ClusterManagerFutureStub(channel, callOptions);
    }

    public com.google.common.util.concurrent.ListenableFuture<io.obrelia.eventstore.grpc.internal.Confirmation> masterConfirmation(
        io.obrelia.eventstore.grpc.internal.NodeInfo request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_MASTER_CONFIRMATION, getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<io.obrelia.eventstore.grpc.internal.Confirmation> requestLeader(
        io.obrelia.eventstore.grpc.internal.NodeInfo request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_REQUEST_LEADER, getCallOptions()), request);
    }

    public com.google.common.util.concurrent.ListenableFuture<io.obrelia.eventstore.grpc.internal.Confirmation> deleteNode(
        io.obrelia.eventstore.grpc.internal.NodeInfo request) {
      return futureUnaryCall(
          getChannel().newCall(METHOD_DELETE_NODE, getCallOptions()), request);
    }
  }

  /**
   * Ids given to MethodHandlers; they only need to be distinct and to match the cases in the two
   * invoke switches.
   */
  private static final int METHODID_JOIN = 0;
  private static final int METHODID_MASTER_CONFIRMATION = 1;
  private static final int METHODID_REQUEST_LEADER = 2;
  private static final int METHODID_DELETE_NODE = 3;
  private static final int METHODID_GET_APPLICATIONS = 4;
  private static final int METHODID_PUSH_APPLICATIONS = 5;

  /**
   * One instance is bound per method. It implements all four server handler interfaces, so any of
   * the call helpers in bindService accepts it, and the helper decides which invoke overload runs:
   * unary and server-streaming calls use the request-taking one, client-streaming calls use the
   * observer-returning one.
   */
  private static class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * The implementation whose overridden methods receive the calls; shared by every handler built
     * in one bindService.
     */
    private final ClusterManagerImplBase serviceImpl;
    private final int methodId;

    public MethodHandlers(ClusterManagerImplBase serviceImpl, int methodId) {
      this.serviceImpl = serviceImpl;
      this.methodId = methodId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The casts are unchecked but hold because bindService gave each id handlers typed for that
      // same method.
      switch (methodId) {
        case METHODID_JOIN:
          serviceImpl.join((io.obrelia.eventstore.grpc.internal.NodeInfo) request,
              (io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.NodeInfo>) responseObserver);
          break;
        case METHODID_MASTER_CONFIRMATION:
          serviceImpl.masterConfirmation((io.obrelia.eventstore.grpc.internal.NodeInfo) request,
              (io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation>) responseObserver);
          break;
        case METHODID_REQUEST_LEADER:
          serviceImpl.requestLeader((io.obrelia.eventstore.grpc.internal.NodeInfo) request,
              (io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation>) responseObserver);
          break;
        case METHODID_DELETE_NODE:
          serviceImpl.deleteNode((io.obrelia.eventstore.grpc.internal.NodeInfo) request,
              (io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation>) responseObserver);
          break;
        case METHODID_GET_APPLICATIONS:
          serviceImpl.getApplications((io.obrelia.eventstore.grpc.internal.GetApplicationsRequest) request,
              (io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Application>) responseObserver);
          break;
        // Only unary and server-streaming ids reach this overload; any other id means bindService
        // and this switch disagree.
        default:
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // PushApplications is the only client-streaming method, so it is the only case here.
      switch (methodId) {
        case METHODID_PUSH_APPLICATIONS:
          // The implementation's Application observer is cast back to the generic request type,
          // which is Application for this binding.
          return (io.grpc.stub.StreamObserver<Req>) serviceImpl.pushApplications(
              (io.grpc.stub.StreamObserver<io.obrelia.eventstore.grpc.internal.Confirmation>) responseObserver);
        default:
          throw new AssertionError();
      }
    }
  }

  /**
   * Supplies the protobuf file descriptor from InternalApi, so the service descriptor carries the
   * schema of its messages.
   */
  private static final class ClusterManagerDescriptorSupplier implements io.grpc.protobuf.ProtoFileDescriptorSupplier {
    @Override
    public com.google.protobuf.Descriptors.FileDescriptor getFileDescriptor() {
      return io.obrelia.eventstore.grpc.internal.InternalApi.getDescriptor();
    }
  }

  /**
   * Volatile so a thread that sees a non-null value also sees the fully built descriptor it points
   * to.
   */
  private static volatile io.grpc.ServiceDescriptor serviceDescriptor;

  public static io.grpc.ServiceDescriptor getServiceDescriptor() {
    // Reading the field once into a local keeps the common path, once built, to a single volatile
    // read without locking.
    io.grpc.ServiceDescriptor result = serviceDescriptor;
    if (result == null) {
      // Several threads can see null at once; locking and checking again makes sure only the first
      // one builds and stores the descriptor.
      synchronized (ClusterManagerGrpc.class) {
        result = serviceDescriptor;
        if (result == null) {
          // Every method descriptor is listed here, and bindService builds on this, so a method
          // added to the service must be added to both.
          serviceDescriptor = result = io.grpc.ServiceDescriptor.newBuilder(SERVICE_NAME)
              .setSchemaDescriptor(new ClusterManagerDescriptorSupplier())
              .addMethod(METHOD_JOIN)
              .addMethod(METHOD_MASTER_CONFIRMATION)
              .addMethod(METHOD_REQUEST_LEADER)
              .addMethod(METHOD_DELETE_NODE)
              .addMethod(METHOD_GET_APPLICATIONS)
              .addMethod(METHOD_PUSH_APPLICATIONS)
              .build();
        }
      }
    }
    return result;
  }
}
